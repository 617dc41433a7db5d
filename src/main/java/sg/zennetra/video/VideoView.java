/*
 * The view contract for VideoPresenter. It adds nothing to MvpView.
 */
package sg.zennetra.video;

import com.hannesdorfmann.mosby3.mvp.MvpView;

public interface VideoView extends MvpView {
}
