/*
 * Fills FavoritesActivity's recyclerView and progressBar fields by looking up their ids in a
 * source view, which is the window's decor view by default, and clears them again in unbind.
 * Utils.findRequiredViewAsType treats a missing view or one of the wrong type as an error.
 */
package bd.org.qm.speech.ui.activity;

import android.view.View;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import bd.org.qm.speech.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FavoritesActivity_ViewBinding implements Unbinder {
  private FavoritesActivity target;

  public FavoritesActivity_ViewBinding(FavoritesActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public FavoritesActivity_ViewBinding(FavoritesActivity target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ContentLoadingProgressBar.class);
  }

  @Override
  public void unbind() {
    FavoritesActivity target = this.target;
    // target is nulled on the first unbind, so a second unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.progressBar = null;
  }
}
