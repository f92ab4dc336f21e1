/*
 * Follows the launch intent to the launcher activity, waits for it to finish, starts the activity
 * it opened, and prints each card of that activity's grid as title, time and tag. Running it as a
 * test gives it Robolectric and the base class's setup.
 */
package bd.org.qm.speech;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, not one of the tests: with the API stand-in that SpeechTestBase
 * starts, it opens the activity that the manifest names MAIN/LAUNCHER, follows it to the home
 * screen and prints the home's cards.
 */
public class AppStart extends SpeechTestBase {

    private static Activity start(Intent intent) throws Exception {
        // The intent names the class only as a string, so it is loaded by name and checked to be
        // an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Starting " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        System.out.println("Speech API stand-in at " + System.getProperty("speech.api.url"));
        Context app = RuntimeEnvironment.getApplication();
        Activity launcher = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The launcher finishes when its start work is done; its next started activity is then the
        // home screen.
        waitFor(launcher::isFinishing);
        Activity home = start(shadowOf(launcher).getNextStartedActivity());
        // Idling the main looper runs posted work so the adapter is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView grid = home.findViewById(R.id.recyclerView);
        System.out.println(home.getTitle() + ": " + grid.getAdapter().getItemCount() + " speeches");
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Each card is created and bound by hand with view type 0, without layout, so every
            // position prints, even ones that would be off screen.
            RecyclerView.ViewHolder card = grid.getAdapter().createViewHolder(grid, 0);
            grid.getAdapter().bindViewHolder(card, i);
            TextView tag = card.itemView.findViewById(R.id.tagName);
            System.out.println("  " + ((TextView) card.itemView.findViewById(R.id.title)).getText()
                    + " | " + ((TextView) card.itemView.findViewById(R.id.time)).getText()
                    + " | " + (tag.getVisibility() == View.VISIBLE ? tag.getText() : "-"));
        }
    }
}
