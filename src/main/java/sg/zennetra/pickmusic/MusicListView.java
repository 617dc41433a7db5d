/*
 * Callbacks to replace or append music pages with a next-page cursor, show recommendations, and
 * report search failure.
 */
package sg.zennetra.pickmusic;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import java.util.List;

public interface MusicListView extends MvpView {
    void showMusicList(List<MusicDetailModel> list, String cursor);
    void appendMusicList(List<MusicDetailModel> patternList, String pcursor);
    void showRecommendations();
    void showSearchError();
}
