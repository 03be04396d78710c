/*
 * A DialogFragment that builds a non-cancelable AlertDialog from values stored in its arguments
 * Bundle and reports button clicks to an AlertDialogFragmentListener. Callers create it with
 * newInstance, chain the setters that write title, message and button labels into that Bundle,
 * attach a listener, then call show. onCreateDialog reads the flag bits to choose which of up to
 * three buttons appear, and each button forwards a fixed event ID to the listener. The instance is
 * retained across activity recreation, so the listener field is kept with it.
 */
package jp.co.telrolia.vroom.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * アラート ダイアログフラグメントを扱うクラスです。
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Positiveボタンのボタン ID。0x00000001または1を指定します。
     */
    public static final int ID_POSITIVIE_BUTTON = 0x00000001;

    /**
     * Negativeボタンのボタン ID。0x00000002または2を指定します。
     */
    public static final int ID_NEGATIVE_BUTTON  = 0x00000002;

    /**
     * 第3のボタンのボタン ID。0x00000004または4を指定します。
     */
    public static final int ID_NEUTRAL_BUTTON   = 0x00000004;

    /**
     * The listener is a plain field, not part of the arguments Bundle; it survives the activity's
     * recreation because onCreate retains this instance.
     */
    private AlertDialogFragmentListener listener = null;

    /**
     * オプション フラグを0で生成します。
     */
    public static AlertDialogFragment newInstance() {
        // With flags 0 every bit test in onCreateDialog is false, so the dialog has no buttons at
        // all.
        return newInstance(0);
    }

    /**
     * ダイアログ フラグを設定しアラート ダイアログ フラグメントを生成します。
     * @param flags 表示するボタン ID の組み合わせ
     */
    public static AlertDialogFragment newInstance(int flags) {
        AlertDialogFragment f = new AlertDialogFragment();

        Bundle args = new Bundle();
        // onCreateDialog reads this back as a bit mask; for example ID_POSITIVIE_BUTTON |
        // ID_NEGATIVE_BUTTON gives 3 and shows the positive and negative buttons.
        args.putInt("flags", flags);
        f.setArguments(args);

        return f;
    }

    public AlertDialogFragment setTitle(String title) {
        // The setters only work on an instance from newInstance, because getArguments() is null
        // until setArguments has run.
        getArguments().putString("title", title);
        return this;
    }

    public AlertDialogFragment setMessage(String message) {
        getArguments().putString("message", message);
        return this;
    }

    public AlertDialogFragment setPositiveButtonText(String text) {
        getArguments().putString("positiveButtonText", text);
        return this;
    }

    public AlertDialogFragment setNegativeButtonText(String text) {
        getArguments().putString("negativeButtonText", text);
        return this;
    }

    public AlertDialogFragment setNeutralButtonText(String text) {
        getArguments().putString("neutralButtonText", text);
        return this;
    }

    public AlertDialogFragment setListener(AlertDialogFragmentListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the listener field, which is not stored in the Bundle.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // The retained dialog is dismissed on recreation; that dismissal must not remove this
        // fragment.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * アラート ダイアログを表示します。状態の保存後でもコミットします。
     * @param manager 使用するフラグメント マネージャー
     */
    public void show(FragmentManager manager) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, "vvr_alertDialog");
        // Allowing state loss lets show run after the activity has saved its state without an
        // IllegalStateException, at the cost that the add may not be restored. Every instance uses
        // the same tag.
        ft.commitAllowingStateLoss();
    }
 
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
          Bundle args = getArguments();
          int flags = args.getInt("flags");
          // Each button is tested on its own bit; flags 5 (1 | 4) shows the positive and neutral
          // buttons but not the negative one.
          boolean hasPositiveButton = (flags & ID_POSITIVIE_BUTTON) != 0;
          boolean hasNegativeButton = (flags & ID_NEGATIVE_BUTTON)  != 0;
          boolean hasNeutralButton  = (flags & ID_NEUTRAL_BUTTON)   != 0;

          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // ダイアログを閉じないようにする
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes Back and Search so they cannot close the dialog; every
                // other key returns false and is handled normally.
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:               // 戻るボタンのイベント
                case KeyEvent.KEYCODE_SEARCH:             // 検索ボタンのイベント
                    return true;
                }
                return false;
            }
        });
        // Together with the key listener, the dialog can only be closed through one of its
        // buttons.
        builder.setCancelable(false);

          // The title and message are set only when a setter stored them, so an unset title leaves
          // the dialog without a title area.
          if (args.containsKey("title")) {
              builder.setTitle(args.getString("title"));
          }

          if (args.containsKey("message")) {
              builder.setMessage(args.getString("message"));
          }

          if (hasPositiveButton) {
              // Falls back to "OK" when setPositiveButtonText was never called.
              String positiveButtonText = args.getString("positiveButtonText", "OK");
              builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                      @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is read at click time, so one set after show still receives
                        // the event.
                        if (listener != null) {
                            listener.onEvent(AlertDialogFragmentListener.ON_POSITIVE_BUTTON_CLICKED);
                        }
                      }
              });
          }

          if (hasNegativeButton) {
              // Falls back to "Cancel" when setNegativeButtonText was never called.
              String negativeButtonText = args.getString("negativeButtonText", "Cancel");
              builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                      @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onEvent(AlertDialogFragmentListener.ON_NEGATIVE_BUTTON_CLICKED);
                        }
                      }
              });
          }

          if (hasNeutralButton) {
              // Unlike the other two buttons, this label has no fallback text and comes only from
              // setNeutralButtonText.
              String neutralButtonText = args.getString("neutralButtonText");
              builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                      @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onEvent(AlertDialogFragmentListener.ON_NEUTRAL_BUTTON_CLICKED);
                        }
                      }
              });
          }

          return builder.create();
    }
}
