/*
 * Shows a speech id array in a RecyclerView grid, whatever the order in which the ids and the view
 * arrive. setData stores the ids and refreshes at once if the view already exists. Otherwise
 * onCreateView refreshes as soon as it finds the RecyclerView.
 */
package bd.org.qm.speech.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import bd.org.qm.speech.R;

public class SpeechGridFragment extends Fragment {

    private int[] ids;
    private RecyclerView recyclerView;

    public void setData(int[] data){
        this.ids = data;
        if(recyclerView !=null)
            refreshRecyclerView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_speech_grid, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        if(ids!=null)
            refreshRecyclerView();
        // The view handed back is the RecyclerView found inside the inflated layout.
        return recyclerView;
    }

    private void refreshRecyclerView() {
        // Both callers check that the view exists first, so this guard is only reached through a
        // new caller that skips that check.
        if(recyclerView==null) throw new RuntimeException("Recycler View must not be null in this method");
        RecyclerViewHelper.initRecyclerView(recyclerView, ids);
        RecyclerViewHelper.refreshColumns(getActivity(), recyclerView);
    }
}
