/*
 * Lists a given set of speeches. The ids come from the intent's KEY_IDS int array, and
 * getSpeechIds hands them to AbsSubListActivity.
 */
package bd.org.qm.speech.ui.activity;

import android.os.Bundle;

public class SubListActivity extends AbsSubListActivity {

    public static final String KEY_IDS = "ids";

    private int[] speechIds;

    @Override
    public int[] getSpeechIds() {
        return speechIds;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        speechIds = getIntent().getIntArrayExtra(KEY_IDS);
    }
}
