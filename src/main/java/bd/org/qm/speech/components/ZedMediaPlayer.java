/*
 * Extends MediaPlayer to remember the path given to setDataSource(String) and return it from
 * getDataSource. The path is stored after the super call, so a path that throws is never recorded.
 */
package bd.org.qm.speech.components;

import android.media.MediaPlayer;

import java.io.IOException;

public class ZedMediaPlayer extends MediaPlayer {
    String dataSource;

    @Override
    public void setDataSource(String path) throws
            IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        super.setDataSource(path);
        this.dataSource = path;
    }

    public String getDataSource(){
        return dataSource;
    }


}
