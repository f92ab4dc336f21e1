/*
 * Shows a fixed array of speech ids as a scrolling list, with one row per id. Each row's data is
 * looked up in the SpeechCache singleton only when that row is bound. The row holder then fills in
 * the title, date, summary, first Bangla tag and audio/video icons. It also makes a tap on the row
 * open the detail screen for that speech id.
 */
package bd.org.qm.speech.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import bd.org.qm.speech.R;
import bd.org.qm.speech.cache.SpeechCache;
import bd.org.qm.speech.models.QuantumSpeech;
import bd.org.qm.speech.ui.activity.SpeechDetailActivity;

public class SpeechAdapter extends RecyclerView.Adapter<SpeechAdapter.SpeechView> {

    private final int[] speechIds;
    /**
     * Created lazily from the first parent's context and then reused for every later row.
     */
    private LayoutInflater inflater;

    public SpeechAdapter(int[] speechIds) {
        this.speechIds = speechIds;
    }

    private LayoutInflater getInflater(Context context) {
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        return inflater;
    }

    @Override
    public SpeechView onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = getInflater(viewGroup.getContext());
        return new SpeechView(inflater.inflate(R.layout.layout_speech, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final SpeechView holder, int position) {
        // Position indexes the id array directly, so for ids {7, 3, 9} position 2 binds speech 9;
        // update reads fields of the result straight away, so the cache is expected to hold a
        // speech for every id in the array.
        int id = speechIds[position];
        holder.update(SpeechCache.getInstance().getSpeech(id));
    }

    @Override
    public int getItemCount() {
        return speechIds.length;
    }

    public static class SpeechView extends RecyclerView.ViewHolder {

        private final TextView textViewTitle;
        private final TextView textViewTime;
        private final TextView textViewDes;
        private final TextView textViewTagName;
        private AppCompatImageView imageAudio;
        private AppCompatImageView imageVideo;

        public SpeechView(View itemView) {
            super(itemView);
            textViewTitle = itemView.findViewById(R.id.title);
            textViewTime = itemView.findViewById(R.id.time);
            textViewDes = itemView.findViewById(R.id.des);
            textViewTagName = itemView.findViewById(R.id.tagName);
            imageAudio = itemView.findViewById(R.id.imageAudio);
            imageVideo = itemView.findViewById(R.id.imageVideo);
        }

        public void update(QuantumSpeech speech) {

            textViewTitle.setText(speech.content.title);
            textViewTime.setText(speech.content.getHumanReadableDate());
            textViewDes.setText(speech.content.getDescriptionSummary());

            String firstBanglaTagName = speech.categorization.getFirstBanglaTagName();
            textViewTagName.setText(firstBanglaTagName);
            // Visibility is set on both branches because holders are recycled, so a row that
            // showed a tag before must be hidden again when the new speech has none.
            if (firstBanglaTagName == null || firstBanglaTagName.isEmpty()) {
                textViewTagName.setVisibility(View.GONE);
            } else {
                textViewTagName.setVisibility(View.VISIBLE);
            }
            // Icons follow the same rule: each bind sets them explicitly so a recycled row never
            // keeps the previous speech's icons.
            imageAudio.setVisibility(speech.media.hasAudio() ? View.VISIBLE : View.GONE);
            imageVideo.setVisibility(speech.media.hasVideo() ? View.VISIBLE : View.GONE);
            // The id is copied into a local for the listener to capture, and the listener is
            // replaced on each bind so a recycled row opens the speech it currently shows.
            final int id = speech.id;
            itemView.setOnClickListener(v -> {
                Intent intent = new Intent(v.getContext(), SpeechDetailActivity.class);
                intent.putExtra(SpeechDetailActivity.KEY_SPEECH_ID, id);
                v.getContext().startActivity(intent);
            });
        }
    }

}
