/*
 * A single callback that reports a click by its item index.
 */
package com.mitabex.cooleer.interfaces;

public interface OnQuestionListener {
    void onClick(int index);
}
