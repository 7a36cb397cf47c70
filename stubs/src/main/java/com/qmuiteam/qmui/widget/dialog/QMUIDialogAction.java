/* Stand-in for QMUI's QMUIDialogAction (not served by any registry here): only the members this app calls. */
package com.qmuiteam.qmui.widget.dialog;

/**
 * One button of a {@link QMUIDialog}: its text and what a tap on it does.
 */
public class QMUIDialogAction {

    public interface ActionListener {
        /** index is the button's position in the order the actions were added. */
        void onClick(QMUIDialog dialog, int index);
    }

    final CharSequence mText;
    final ActionListener mListener;

    QMUIDialogAction(CharSequence text, ActionListener listener) {
        mText = text;
        mListener = listener;
    }
}
