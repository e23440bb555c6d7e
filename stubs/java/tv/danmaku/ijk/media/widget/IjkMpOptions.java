/*
 * Stand-in for the ijkplayer player options: the player is not rebuilt here (see IjkVideoView in
 * this folder), so the options handed to the video view are only stored.
 */
package tv.danmaku.ijk.media.widget;

import java.util.LinkedHashMap;
import java.util.Map;

public class IjkMpOptions {

    private final Map<String, Object> playerOptions = new LinkedHashMap<>();
    private final Map<String, String> codecOptions = new LinkedHashMap<>();

    public static IjkMpOptions defaultOptions() {
        return new IjkMpOptions();
    }

    public void setPlayerOption(String name, long value) {
        playerOptions.put(name, value);
    }

    public void setPlayerOption(String name, String value) {
        playerOptions.put(name, value);
    }

    public void setCodecOption(String name, String value) {
        codecOptions.put(name, value);
    }
}
