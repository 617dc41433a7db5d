/*
 * View contract adding replace and append callbacks for channel lists to the LCE view.
 */
package sg.zennetra.wow;

import com.hannesdorfmann.mosby3.mvp.lce.MvpLceView;

import java.util.List;

import sg.zennetra.model.Channel;

public interface WowView extends MvpLceView<List<Channel>> {
    void addTags(List<Channel> data);
    void setTags(List<Channel> data);
}
