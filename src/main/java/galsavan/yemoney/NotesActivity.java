/*
 * Shows a paged list of notes fetched from the server. loadNotes posts a request tagged
 * getdatanotes that carries lastId as the cursor. onResponse parses the JSON reply: showNotes
 * builds a new adapter for a first page, and appendNotes adds later pages to the existing list.
 * Both install a scroll listener whose onLoadMore calls loadNotes for the next page. A deletenote
 * reply removes the row at selectedPosition. onCreate must find the views before the first
 * loadNotes, since loadNotes and onResponse both use them.
 */
package galsavan.yemoney;

import galsavan.yemoney.request.NotesAdapter;
import galsavan.yemoney.request.ScrollListener;
import galsavan.yemoney.request.AppHelper;
import galsavan.yemoney.request.LocalDatabase;
import galsavan.yemoney.request.ServerRequestTask;
import galsavan.yemoney.request.ResponseListener;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotesActivity extends AppCompatActivity implements ResponseListener {
	
	public ListView notesListView;
	
	/**
	 * Static, so every instance shares it. It holds a row index as text, is parsed when a
	 * deletenote reply arrives, and is reset to "0" in onCreate.
	 */
	public static String selectedPosition="0";
	public ArrayList<HashMap<String, String>> notesList;
	public NotesAdapter notesAdapter;
	public String successMessage="";
	public String errorMessage="";
	/**
	 * Paging cursor. When empty, the next reply is a first page that replaces the list. Otherwise
	 * it holds the notes_id of the last row received and is sent as lastid.
	 */
	public String lastId="";
	public TextView errorText;
	public TextView loadingText;
	public TextView loadMoreText;
	private LocalDatabase notesDatabase;
	private String[] lastParams;	
	/**
	 * Sent as isserver. reloadNotes sets it to "1", and loadNotes puts it back to "0" right after
	 * copying it, so only the one request that follows a reload carries "1".
	 */
	private String isServer="0";
	
	/**
	 * Clearing lastId sends the reply through showNotes, so the list is rebuilt from the first
	 * page rather than appended to.
	 */
	public void reloadNotes(){
		isServer="1";
		lastId="";
		loadNotes("load");
	}
	
	public void loadNotes(String type){
		
		HashMap<String, String> requestParams=new HashMap<String, String>();
		HashMap<String, String> m = AppHelper.getClientData(this);
		requestParams.put("client_id", m.get("client_id"));
		requestParams.put("key", AppHelper.apiKey);
		requestParams.put("load", "1");
		requestParams.put("lastid", lastId);
		requestParams.put("isserver", isServer);
		requestParams.put("isnotedata", "1");
		isServer="0";
				
		String [] pair = AppHelper.pairOf("android/getDataNotes", "POST");
				
		ServerRequestTask task=new ServerRequestTask(NotesActivity.this, requestParams, null, null, "getdatanotes");
		// Any type other than "load" shows the load-more indicator instead; onResponse hides both
		// when the reply arrives.
		if (type.equals("load")){
			loadingText.setVisibility(View.VISIBLE);
		}else{
			loadMoreText.setVisibility(View.VISIBLE);
		}
		task.resultListener=NotesActivity.this;
		// From API 11 the task runs on the shared thread pool, so it can run alongside other
		// tasks; older releases use plain execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pair);				
		}else{
			task.execute(pair);
		}
	}
	
	
	@Override
	public void onResponse(String result, String tag, String ...params) {		
		// Kept so showNotes and appendNotes can test its first entry before saving rows locally.
		this.lastParams=params;				
		// Parse JSON data 
		try{
		JSONObject obj = new JSONObject(result); 
		// getString throws if success or error is missing; the outer catch then sets the generic
		// read error.
		successMessage=obj.getString("success");
		errorMessage=obj.getString("error");
		if (errorMessage.equals("")){
			if (tag.equals("getdatanotes")){
				try{
					
					JSONArray dataObj=obj.getJSONArray("data");
					ArrayList<HashMap<String, String>> resultArray=new ArrayList<HashMap<String,String>>();
					String lastDataId="";
					String limitDataId="";
					
					for (int i=0; i<dataObj.length(); i++){
						JSONObject o=dataObj.getJSONObject(i);
						HashMap<String, String> m=new HashMap<String, String>();
						// getString throws when a row has no notes_id. The inner catch then
						// reports a read error before showNotes or appendNotes runs, so the list
						// is left unchanged.
						lastDataId=o.getString("notes_id");
						Iterator<String> k=o.keys();
						while(k.hasNext()){
							String key=k.next();
							try {
								// Every value, nested objects included, is stored as its toString
								// text.
								String value=o.get(key).toString();
								m.put(key, value);
							} catch(JSONException ex) {}
						}
						resultArray.add(m);
						// limitDataId ends up as the last row's notes_id. For example, rows 30,
						// 29, 28 give "28", which is sent as lastid on the next load.
						if (i==(dataObj.length()-1)){
							limitDataId=lastDataId;
						}
					}
																
					if (lastId.equals("")){
						showNotes(resultArray);
					}else{
						appendNotes(resultArray);
					}
					// An empty page (the end of the notes) keeps the cursor, so scrolling past the
					// end appends nothing instead of replacing the list with the first page.
					if (!limitDataId.equals("")) lastId=limitDataId;																
				}catch (Exception e) {
					errorMessage="خطأ اثناء قراءة البيانات";
				}													
			}
			if (tag.equals("deletenote")){
				Toast.makeText(this, successMessage+" ", Toast.LENGTH_LONG).show();
				// parseInt throws on non-numeric text, which the outer catch turns into the read
				// error.
				int selected=Integer.parseInt(selectedPosition);
				notesAdapter.remove(notesAdapter.getItem(selected));
				notesAdapter.notifyDataSetChanged();
			}
		}
		
		}catch (Exception e) {
			errorMessage="خطأ اثناء قراءة البيانات";
		}
					
		// Runs for every reply whatever its tag, so a failure shows the toast and error text, and
		// a success hides an earlier error.
		if (!errorMessage.equals("")){
			Toast.makeText(this, errorMessage+" ", Toast.LENGTH_LONG).show();				
			errorText.setText(errorMessage);
			errorText.setVisibility(View.VISIBLE);
		}else{
			errorText.setVisibility(View.GONE);
		}
		loadMoreText.setVisibility(View.GONE);
		loadingText.setVisibility(View.GONE);
	}

	public void showNotes(ArrayList<HashMap<String, String>> resultArray){
		
		// store the received notes in the local database
		if ((resultArray.size()>0) && (lastParams!=null) && (lastParams[0].equals("0"))){
			// Saving happens only for a non-empty page whose task passed "0" as its first extra
			// parameter.
			this.notesDatabase.saveRows(notesDatabase.notesTable, resultArray);
			// The database is closed after every insert, so later inserts depend on saveRows
			// reopening it.
			notesDatabase.close();
		}
		
		// notesList and notesAdapter are kept so appendNotes can add rows and notify this adapter.
		NotesAdapter adapter = new NotesAdapter(this,R.layout.item_adapter_note, resultArray, this);
		this.notesList=resultArray;
		this.notesAdapter=adapter;					
		
		notesListView.setAdapter(adapter);
		notesListView.setOnScrollListener(new ScrollListener(){
			@Override
			public void onLoadMore(int page, int totalItemsCount){loadNotes("loadmore");}
		});															
	}
	
	public void appendNotes(ArrayList<HashMap<String, String>> resultArray){
		
		// store the received notes in the local database
		if ((resultArray.size()>0) && (lastParams!=null) && (lastParams[0].equals("0"))){
			this.notesDatabase.saveRows(notesDatabase.notesTable, resultArray);
			notesDatabase.close();
		}
		
		// Relies on notesList and notesAdapter set by showNotes. lastId only becomes non-empty
		// after a first page has gone through showNotes, so appends follow a shown list.
		notesList.addAll(resultArray);		
		notesAdapter.notifyDataSetChanged();
		// A new listener replaces the previous one after every appended page.
		notesListView.setOnScrollListener(new ScrollListener(){
			@Override
			public void onLoadMore(int page, int totalItemsCount){loadNotes("loadmore");}
		});															
	}
	
	@Override
	public void onBackPressed() {		
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notes);
		lastId="";
		setTitle("الاشعارات");
		// When not logged in, the login screen is opened and setup stops before the views are
		// found, so no notes are requested.
		if (!AppHelper.isLoggedIn(this)){		
			Intent intent=new Intent();
			intent.setClass(this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			return;
		}
		AppHelper.setupToolbar(this, "الاشعارات", "notes");
		this.notesDatabase=new LocalDatabase(this);
		selectedPosition="0";	
		notesListView=findViewById(R.id.listnotes);
		errorText=findViewById(R.id.txt_error_notes);
		loadMoreText=findViewById(R.id.txtloadmorenotes);
		loadingText=findViewById(R.id.txtloadnotes);
		// Runs last because loadNotes and onResponse use the views found above.
		loadNotes("load");
	}

}
