/*
 * View contract that receives the parsed channel list.
 */
package sg.zennetra.pickmusic;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import java.util.List;

public interface MusicChannelView extends MvpView {

    void showChannels(List<MusicChannelModel> list);

}
