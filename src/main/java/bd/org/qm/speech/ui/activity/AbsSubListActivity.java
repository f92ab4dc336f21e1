/*
 * Shows a back arrow in the action bar and, once creation is complete, replaces the whole content
 * view with a SpeechGridFragment fed the subclass's ids; the arrow finishes the activity.
 */
package bd.org.qm.speech.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import bd.org.qm.speech.ui.SpeechGridFragment;

/**
 * A grid of the speeches that a subclass names. Subclasses set their ids after super.onCreate,
 * so the ids are read in onPostCreate.
 */
public abstract class AbsSubListActivity extends AppCompatActivity {

    public abstract int[] getSpeechIds();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Under a theme without an action bar this returns null, so the call is guarded.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SpeechGridFragment fragment = new SpeechGridFragment();
        fragment.setData(getSpeechIds());
        // Replacing android.R.id.content makes the grid the activity's whole content; it goes
        // through the framework fragment manager, not the support one.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Items other than the back arrow get the default handling.
        return super.onOptionsItemSelected(item);
    }
}
