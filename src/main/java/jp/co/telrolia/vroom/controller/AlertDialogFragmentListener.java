package jp.co.telrolia.vroom.controller;

/**
 * AlertDialogFragmentのイベントを通知者へ通知するリスナーです。
 */
public interface AlertDialogFragmentListener {

    /**
     * Positiveボタンがクリックされたイベント。
     */
    static final int ON_POSITIVE_BUTTON_CLICKED = 1;

    /**
     * Negativeボタンがクリックされたイベント。
     */
    static final int ON_NEGATIVE_BUTTON_CLICKED = 2;

    /**
     * Neutralボタンがクリックされたイベント。
     */
    static final int ON_NEUTRAL_BUTTON_CLICKED = 3;

    /**
     * AlertDialogFragmentのイベントを通知します。
     * @param eventId イベントのID
     */
    public void onEvent(int eventId);
}
