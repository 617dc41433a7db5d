/*
 * Connects a Login screen's views to its fields and click handlers, and later undoes that link.
 * The constructor finds each required view by id under the source view and stores the ones the
 * screen reads into its fields. It gives each login view a debouncing listener that forwards
 * clicks to the matching login method. Each clickable view is also kept here so that unbind can
 * detach its listener, and unbind may run only once after the constructor.
 */
package sg.zennetra;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.player.VideoPlayerView;
import sg.zennetra.widget.JoyoTextView;

public class Login_ViewBinding implements Unbinder {
  /**
   * Held until unbind and null afterwards, which is how a second unbind is detected.
   */
  private Login target;

  private View googleView;
  private View instagramView;
  private View twitterView;
  private View facebookView;
  private View lineView;

  @UiThread
  public Login_ViewBinding(Login target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from the layout, and the quoted text names the
    // field and method in that error.
    view = Utils.findRequiredView(source, R.id.login_google, "field 'mLoginGoogle' and method 'doGoogleLogin'");
    target.mLoginGoogle = Utils.castView(view, R.id.login_google, "field 'mLoginGoogle'", ImageView.class);
    googleView = view;
    // The debouncing listener drops a click that arrives before the previous click has been
    // released, so a quick double tap does not start the Google login twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doGoogleLogin();
      }
    });
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgress'", ProgressBar.class);
    target.mPlayerView = Utils.findRequiredViewAsType(source, R.id.player, "field 'mPlayerView'", VideoPlayerView.class);
    target.mLinkText = Utils.findRequiredViewAsType(source, R.id.link, "field 'mLinkText'", JoyoTextView.class);
    view = Utils.findRequiredView(source, R.id.login_instagram, "method 'doInstagramLogin'");
    instagramView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doInstagramLogin();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_tw, "method 'doTwitterLogin'");
    twitterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doTwitterLogin();
      }
    });
    // The login_facebook view is wired to doLogin, not to a method with a Facebook name.
    view = Utils.findRequiredView(source, R.id.login_facebook, "method 'doLogin'");
    facebookView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doLogin();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_line, "method 'doLineLogin'");
    lineView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doLineLogin();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Login target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that a later unbind call fails at the check above.
    this.target = null;

    target.mLoginGoogle = null;
    target.mProgress = null;
    target.mPlayerView = null;
    target.mLinkText = null;

    // The anonymous listeners hold the screen, so removing them lets the views stop referencing
    // it.
    googleView.setOnClickListener(null);
    googleView = null;
    instagramView.setOnClickListener(null);
    instagramView = null;
    twitterView.setOnClickListener(null);
    twitterView = null;
    facebookView.setOnClickListener(null);
    facebookView = null;
    lineView.setOnClickListener(null);
    lineView = null;
  }
}
