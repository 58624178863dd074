/*
 * A bottom input panel for writing a comment, or a reply to a given Comment, slid up by show and
 * down by hide. show and setReplyTo keep the typed text only when the target is the same object as
 * before, and set the hint to the reply string plus the target's user name. The send button passes
 * the text and current target to the hosting activity's OnSendListener, then clears the input and
 * hides the panel. Views are bound in onCreateView, so show, hide and setReplyTo need the view to
 * exist first.
 */
package com.pelnolix.fragments;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.commonutils.models.Comment;

public class MessageFragment extends Fragment {
    public static interface OnSendListener {
        void onSend(String message, Comment replyTo);
    }

    private View rootView;
    private EditText input;
    private Button sendButton;
    /**
     * Comment being replied to; null means a plain comment with an empty hint.
     */
    private Comment replyTo = null;

    private final int maxLength = 100;
    /**
     * True between show and hide; read by isShown and by the end of the slide-down animation.
     */
    private boolean shown = false;
    /**
     * Set from outside through setKeyboardShown; hide skips the slide-down while it is true.
     */
    private boolean keyboardShown = false;

    private LinearLayout messageLayout;

    public void hide() {
        shown = false;
        hideKeyboard();
        // While the keyboard is reported as shown, only the keyboard is dismissed and the panel
        // stays in place, though shown is already false.
        if (!keyboardShown) {
            // Slides the panel down by its own height over 100 ms, then the listener hides the
            // root view.
            messageLayout.animate()
                    .translationYBy(messageLayout.getHeight())
                    .setDuration(100)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // show may run during this slide-down; checking shown keeps rootView
                            // visible in that case.
                            if (!shown) {
                                rootView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }

                        @Override
                        public void onAnimationStart(Animator animation) {

                        }
                    })
                    .start();
        }
    }

    public void show(Comment replyTo) {
        shown = true;
        rootView.setVisibility(View.VISIBLE);
        // Puts the panel's top at the root's bottom edge, then slides it up by its own height so
        // it ends flush with the bottom.
        messageLayout.setY(rootView.getHeight());
        messageLayout.animate().translationYBy(-messageLayout.getHeight()).setDuration(100).start();

        input.requestFocus();
        // Puts the cursor after any text kept from an earlier show.
        input.setSelection(input.length());

        // Compared by reference: text typed for one target survives a reshow for that same object
        // and is cleared on any switch, including to or from null.
        if (this.replyTo != replyTo) {
            input.setText("");
        }

        this.replyTo = replyTo;
        if (replyTo != null) {
            input.setHint(getString(R.string.good_detail2_reply) + " " + replyTo.userName);
        } else {
            input.setHint("");
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    public void setKeyboardShown(boolean keyboardShown) {
        this.keyboardShown = keyboardShown;
    }

    public void hideKeyboard() {
        // Works on whatever view currently has focus in the activity; with no focused view nothing
        // is hidden.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Same rules as show, without the animation or the keyboard.
     */
    public void setReplyTo(Comment replyTo) {
        if (this.replyTo != replyTo) {
            input.setText("");
        }

        this.replyTo = replyTo;
        if (replyTo != null) {
            input.setHint(getString(R.string.good_detail2_reply) + " " + replyTo.userName);
        } else {
            input.setHint("");
        }
    }

    public boolean isShown() {
        return shown;
    }


    public MessageFragment() {
        
    }

    public OnSendListener listener = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast throws if the activity does not implement OnSendListener; the error is only
            // logged and listener stays null, so sending then just clears the input and hides.
            listener = (OnSendListener)getActivity();
        } catch (Exception e) {
            Log.e("error", "not implemented interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_message, container, false);
        messageLayout = (LinearLayout) rootView.findViewById(R.id.ll_message);

        shown = false;
        // Taps on the root outside the input panel close it.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        input = (EditText) rootView.findViewById(R.id.et_message);
        sendButton = (Button) rootView.findViewById(R.id.btn_send);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty string is refused; text made of spaces is sent as it is.
                if (input.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), R.string.error_comment_content_cant_null,
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (listener != null) {
                        listener.onSend(input.getText().toString(), replyTo);
                    }
                    // Cleared after sending, so the next show starts empty.
                    input.setText("");
                    hide();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
