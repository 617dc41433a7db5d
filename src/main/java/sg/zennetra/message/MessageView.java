/*
 * Callbacks through which the presenter delivers a first page, a further page, or a failure.
 */
package sg.zennetra.message;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import java.util.List;

public interface MessageView extends MvpView {
    void showMessages(List<MessageItem> messages);
    void showMoreMessages(List<MessageItem> messages);
    void showError();
}
