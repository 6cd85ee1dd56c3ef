/*
 * Shows a list of past game records read from a score database; each row has a short date and both
 * sides' names with their scores. The fragment opens the database adapter in onResume and closes
 * it in onPause, and loadScoreboard runs while the adapter is open. The back button finishes the
 * hosting activity.
 */
package com.welnovia.carrom3D;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GameRecordsActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_records);
		
	}

	public static class PlaceholderFragment extends ListFragment implements View.OnClickListener {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_game_records, container, false);

			rootView.findViewById(R.id.button_back).setOnClickListener(this);
			
			return rootView;
		}
				
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.button_back:
				onClickBack(v);
				break;
			
			default:
				break;
			}
		}
		
		/**
		 * Both are created again on every resume, so coming back to the screen rebuilds the list
		 * instead of adding to the old one.
		 */
		ScoreBoardDbAdapter scoreDbAdapter = null;
		List<ScoreLine> scoreLines = null;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
		}

		@Override
		public void onResume() {
			super.onResume();
			
			scoreDbAdapter = new ScoreBoardDbAdapter(getActivity());
			scoreDbAdapter.open();

			scoreLines = new ArrayList<ScoreLine>();
					
			loadScoreboard();
		}
		
		@Override
		public void onPause() {
			super.onPause();

			if(scoreDbAdapter != null)
				scoreDbAdapter.close();
			
		}

		public void onClickBack(View v) {
			
			getActivity().finish();
			return;
		}

		
		/**
		 * Reads each cursor row by column position as id, timestamp, two team names and two
		 * scores, so the query's column order must match this. A null cursor gives an empty list.
		 */
		void loadScoreboard() {
			Cursor cursor = scoreDbAdapter.fetchAllScoresOrdered();
			if(cursor != null)
				cursor.moveToFirst();
			
			SimpleDateFormat originalDateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat dateFormat = new SimpleDateFormat ("MM/dd/yy");
			
			while(cursor != null && ! cursor.isAfterLast()) {
				// If the stored text does not match the yyyy-MM-dd HH:mm:ss pattern, the row shows
				// the current date in MM/dd/yy form.
				Date startDate = new Date();
				try {
					startDate = originalDateFormat.parse(cursor.getString(1));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				String ourFormat = dateFormat.format(startDate);

				ScoreLine scoreLine = new ScoreLine(cursor.getInt(0), ourFormat, cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5));
				scoreLines.add(scoreLine);
				cursor.moveToNext();
			}
			if(cursor != null)
				cursor.close();
			
			ScorecardAdapter listAdapter = new ScorecardAdapter(getActivity(), R.layout.row_game_records, scoreLines); 
			setListAdapter(listAdapter);


		}
		/**
		 * Binds each ScoreLine to the three text views of row_game_records.
		 */
		class ScorecardAdapter extends ArrayAdapter<ScoreLine>{
		    private List<ScoreLine> items;
		    
		    public ScorecardAdapter(Context context, int textViewResourceId,  List<ScoreLine> items) {
		            super(context, textViewResourceId, items);
		            this.items = items;
		    }
		    
		   @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		            // A recycled row view is reused; a new one is inflated only when none is
		            // passed in.
		            View v = convertView;
		            if (v == null) {
		                LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                v = vi.inflate(R.layout.row_game_records, null);
		            }
		            
		            
		            ScoreLine scoreLine = items.get(position);
		            if (scoreLine != null) {
		                    TextView textView1 = (TextView) v.findViewById(R.id.textView1);
		                    TextView textView2 = (TextView) v.findViewById(R.id.textView2);
		                    TextView textView3 = (TextView) v.findViewById(R.id.textView3);
		                    
		                    textView1.setText(scoreLine.date1);
		                    // Each side shows its name followed by its score in parentheses.
		                    textView2.setText(scoreLine.team1 + " (" + scoreLine.score1 + ")");
		                    textView3.setText(scoreLine.team2 + " (" + scoreLine.score2 + ")");
		            }
		            return v;
		    }
		    
		}

		
	}

}
