/*
 * Stand-in for the camera's native streaming library libmjpeg_jni: the camera's own library is
 * not served, so this implements the four natives of com.mitabex.cooleer.utils.StreamClient over
 * plain UDP.
 *
 * streamStartServer() binds UDP port 8800 on all local addresses and loops in the calling Java
 * thread: a datagram that starts with FF D8 is one JPEG frame and goes to
 * functionPicture(frame up to and including its last FF D9, time in ms, 0, the bytes after that
 * FF D9 or null); any other datagram of 4 or more bytes goes to functionMessage(b0, b1, b2, b3)
 * as unsigned values. The sender of the last datagram is remembered; the three command natives
 * send to it from the same socket:
 *   streamSendCommand(value, len)      the whole array (callers pass 0 as len)
 *   streamSwitchCamera(value)          'C', value                   (2 bytes)
 *   setQPara(y, u, init, aspeed)       'Q', y, u, init, aspeed      (5 bytes)
 * streamSendCommand returns 0, or -1 when no sender is known yet or the send fails; the other two
 * always return 0.
 */
#include <jni.h>

#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define SERVER_PORT 8800
#define DATAGRAM_SIZE 65536

static int server_fd = -1;
static struct sockaddr_in last_sender;
static int have_sender = 0;
static pthread_mutex_t sender_lock = PTHREAD_MUTEX_INITIALIZER;

static int send_to_last_sender(const void *data, size_t len)
{
    struct sockaddr_in to;
    int fd;

    pthread_mutex_lock(&sender_lock);
    fd = server_fd;
    to = last_sender;
    if (fd < 0 || !have_sender) {
        pthread_mutex_unlock(&sender_lock);
        return -1;
    }
    pthread_mutex_unlock(&sender_lock);
    if (sendto(fd, data, len, 0, (struct sockaddr *) &to, sizeof(to)) < 0) {
        return -1;
    }
    return 0;
}

static jlong now_ms(void)
{
    struct timeval tv;

    gettimeofday(&tv, NULL);
    return (jlong) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

JNIEXPORT void JNICALL
Java_com_mitabex_cooleer_utils_StreamClient_streamStartServer(JNIEnv *env, jobject thiz)
{
    static unsigned char buf[DATAGRAM_SIZE];
    struct sockaddr_in addr;
    jclass cls;
    jmethodID picture;
    jmethodID message;
    int fd;
    int on = 1;

    cls = (*env)->GetObjectClass(env, thiz);
    picture = (*env)->GetMethodID(env, cls, "functionPicture", "([BJB[B)V");
    message = (*env)->GetMethodID(env, cls, "functionMessage", "(IIII)V");
    (*env)->DeleteLocalRef(env, cls);
    if (picture == NULL || message == NULL) {
        return;
    }

    fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0) {
        perror("mjpeg_jni: socket");
        return;
    }
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_ANY);
    addr.sin_port = htons(SERVER_PORT);
    if (bind(fd, (struct sockaddr *) &addr, sizeof(addr)) < 0) {
        perror("mjpeg_jni: bind 8800");
        close(fd);
        return;
    }
    pthread_mutex_lock(&sender_lock);
    server_fd = fd;
    pthread_mutex_unlock(&sender_lock);

    for (;;) {
        struct sockaddr_in from;
        socklen_t from_len = sizeof(from);
        ssize_t n = recvfrom(fd, buf, sizeof(buf), 0, (struct sockaddr *) &from, &from_len);

        if (n < 0) {
            if (errno == EINTR) {
                continue;
            }
            perror("mjpeg_jni: recvfrom");
            break;
        }
        pthread_mutex_lock(&sender_lock);
        last_sender = from;
        have_sender = 1;
        pthread_mutex_unlock(&sender_lock);

        if (n >= 2 && buf[0] == 0xFF && buf[1] == 0xD8) {
            ssize_t frame_len = n;
            ssize_t i;
            jbyteArray frame;
            jbyteArray options = NULL;

            for (i = n - 2; i >= 0; i--) {
                if (buf[i] == 0xFF && buf[i + 1] == 0xD9) {
                    frame_len = i + 2;
                    break;
                }
            }
            frame = (*env)->NewByteArray(env, (jsize) frame_len);
            if (frame == NULL) {
                (*env)->ExceptionClear(env);
                continue;
            }
            (*env)->SetByteArrayRegion(env, frame, 0, (jsize) frame_len, (const jbyte *) buf);
            if (n > frame_len) {
                options = (*env)->NewByteArray(env, (jsize) (n - frame_len));
                if (options == NULL) {
                    (*env)->ExceptionClear(env);
                    (*env)->DeleteLocalRef(env, frame);
                    continue;
                }
                (*env)->SetByteArrayRegion(env, options, 0, (jsize) (n - frame_len),
                                           (const jbyte *) (buf + frame_len));
            }
            (*env)->CallVoidMethod(env, thiz, picture, frame, now_ms(), (jbyte) 0, options);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
            (*env)->DeleteLocalRef(env, frame);
            if (options != NULL) {
                (*env)->DeleteLocalRef(env, options);
            }
        } else if (n >= 4) {
            (*env)->CallVoidMethod(env, thiz, message, (jint) buf[0], (jint) buf[1], (jint) buf[2],
                                   (jint) buf[3]);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
        }
    }

    pthread_mutex_lock(&sender_lock);
    server_fd = -1;
    have_sender = 0;
    pthread_mutex_unlock(&sender_lock);
    close(fd);
}

JNIEXPORT jint JNICALL
Java_com_mitabex_cooleer_utils_StreamClient_streamSwitchCamera(JNIEnv *env, jobject thiz, jint value)
{
    unsigned char cmd[2];

    cmd[0] = 'C';
    cmd[1] = (unsigned char) value;
    send_to_last_sender(cmd, sizeof(cmd));
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_mitabex_cooleer_utils_StreamClient_streamSendCommand(JNIEnv *env, jobject thiz,
                                                             jbyteArray value, jint valueLength)
{
    jsize len = (*env)->GetArrayLength(env, value);
    jbyte *bytes = (*env)->GetByteArrayElements(env, value, NULL);
    int result;

    if (bytes == NULL) {
        return -1;
    }
    result = send_to_last_sender(bytes, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, value, bytes, JNI_ABORT);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_mitabex_cooleer_utils_StreamClient_setQPara(JNIEnv *env, jobject thiz, jint y, jint u,
                                                    jint init, jint aspeed)
{
    unsigned char cmd[5];

    cmd[0] = 'Q';
    cmd[1] = (unsigned char) y;
    cmd[2] = (unsigned char) u;
    cmd[3] = (unsigned char) init;
    cmd[4] = (unsigned char) aspeed;
    send_to_last_sender(cmd, sizeof(cmd));
    return 0;
}
