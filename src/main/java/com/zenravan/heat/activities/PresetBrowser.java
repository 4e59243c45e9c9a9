/*
 * Presents a two-pane browser of synthesizer presets: a fixed list of groups on one side and the
 * presets of the chosen group on the other. Picking a group calls loadGroupWithQuery, which starts
 * a PresetManager fetch; loadCallback then fills presetAdapter from the JSON reply, or falls back
 * to local presets when a silent load fails. The last group and query are kept in static fields,
 * so onStart reloads them each time the activity starts. A long press builds a context menu whose
 * item visibility depends on the preset and the login state, and onContextItemSelected runs the
 * chosen web or local action.
 */
package com.zenravan.heat.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.zenravan.heat.GroupAdapter;
import com.zenravan.heat.PresetAdapter;
import com.zenravan.heat.PresetGroup;
import com.zenravan.heat.PresetGroup.GroupType;
import com.zenravan.heat.PresetInfo;
import com.zenravan.heat.PresetManager;
import com.zenravan.heat.SavePresetDialog;
import com.zenravan.heat.SearchDialog;
import com.zenravan.heat.Settings.SettingKey;
import com.zenravan.heat.VoteDialog;
import com.zenravan.heat.full.R;
import com.zenravan.webapi.WebInterface;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresetBrowser extends KeyboardActivity implements OnItemClickListener
{
	private ListView presetList;
	private PresetAdapter presetAdapter;

	/**
	 * Static, so the last chosen group outlives this activity instance; the first start in a
	 * process loads the latest presets.
	 */
	private static GroupType currentGroup = GroupType.eGroupType_Latest;
	private static String currentQuery = "";
	
	/**
	 * Each visibility rule combines the preset's flags with the login state. For example, a web
	 * preset from another user, seen while logged in, not yet voted on and not a favourite, shows
	 * add-to-favourites, copy-to-local, share, vote and show-this-user's-presets. Menu ids not
	 * listed here keep their inflated visibility. The Boolean parameters are unboxed, so none of
	 * them may be null.
	 */
	private void updateMenuItemVisibility(MenuItem item, boolean isLocalList, Boolean isLoggedIn, Boolean hasFile, Boolean isOwn, Boolean hasVoted, Boolean isFav)
	{
		switch(item.getItemId())
		{
		case R.id.mnAddToFavs:
			item.setVisible(
				!hasFile
				&&  !isFav
				&&  isLoggedIn
			);
			
			break;

		case R.id.mnRemoveFromFavs:
			item.setVisible(
				!hasFile
				&&  isFav
				&&  isLoggedIn
			);
			
			break;

		case R.id.mnCopyToWeb:
			item.setVisible(
				isLocalList
				&&  isLoggedIn
			);
			
			break;

		case R.id.mnCopyToLocalStorage:
			item.setVisible(
				!isLocalList
			);
			
			break;
			
		case R.id.mnRename:
			item.setVisible(
				isOwn
				||  hasFile
			);
		
			break;
			
		case R.id.mnDelete:
			item.setVisible(
				isOwn
				||  hasFile
			);
			
			break;
			
		case R.id.mnReplaceWithCurrentPatch:
			item.setVisible(isOwn && !hasFile);
			break;
			
		case R.id.mnShare:
			item.setVisible(
				!hasFile
			);
			
			break;
	
		case R.id.mnVote:
			item.setVisible(
				isLoggedIn
				&&  !hasVoted
				&&  !hasFile
			);
			
			break;
		
		case R.id.mnShowPresetsFromThisUser:
			item.setVisible(!isOwn);
			break;
		}
	}
	
	/**
	 * Ends a request that answers with a plain message: the progress indicator is dismissed, and
	 * any non-empty reply is shown as a long toast.
	 */
	private final WebInterface.Callback toastCallback = new WebInterface.Callback()
	{
		@Override
		public void onResult(WebInterface.RequestParams params)
		{
			String message = params.response;
			dismissProgress();

			if(!message.isEmpty())
			{
				Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
			}
		}
	};
	
	/**
	 * Ends save-style requests by passing the server reply to PresetManager.showSaveResult instead
	 * of showing it directly.
	 */
	private final WebInterface.Callback errorCallback = new WebInterface.Callback()
	{
		@Override
		public void onResult(WebInterface.RequestParams params)
		{
			String message = params.response;
			dismissProgress();
			
			PresetManager.showSaveResult(message);
		}
	};
	
	/**
	 * Loads with an empty query, so currentQuery is reset to "" for every group picked this way.
	 */
	private void loadGroup(GroupType groupType, Boolean silent)
	{
		this.loadGroupWithQuery(groupType, "", silent);
	}

	/**
	 * Replaces the list contents with the presets in a JSON array reply. The adapter is cleared
	 * before parsing, so a reply that is not an array leaves the list empty, logs the raw data and
	 * shows the invalid-data error. Entries that fail to parse one by one are skipped and counted,
	 * so with 10 entries and 2 bad ones, 8 are listed and one toast reports 2 failures.
	 */
	private void loadPresetJson(String data)
	{
		try
		{
			int errCount = 0;
			presetAdapter.clear();
			
			JSONArray presets = new JSONArray(data);
			Log.d("PresetBrowser", "Received " + presets.length() + " presets");
			
			for(int i = 0; i < presets.length(); ++i)
			{
				try
				{
					PresetInfo preset = new PresetInfo(presets.getJSONObject(i));
					
					presetAdapter.add(preset);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					
					errCount += 1;
				}
			}

			presetAdapter.notifyDataSetChanged();

			if(errCount > 0)
			{
				Toast.makeText(this, "ERROR: " + errCount + " presets failed to load", Toast.LENGTH_LONG).show();
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			Log.d("PresetBrowser", "Last received presets: " + data);
			showInvalidDataError();
		}
	}

	/**
	 * Shared by every group fetch. A reply starting with "ERROR:" is treated as a failure rather
	 * than JSON; the length check keeps substring from throwing on replies shorter than six
	 * characters.
	 */
	private final WebInterface.Callback loadCallback = new WebInterface.Callback()
	{
		@Override
		public void onResult(WebInterface.RequestParams params)
		{
			String data = params.response;
			dismissProgress();
			if(data.length() >= 6 && data.substring(0, 6).equals("ERROR:"))
			{
				// A silent load, such as the one from onStart, does not show the error; it
				// switches to the local presets and loads them non-silently so any further failure
				// is reported.
				if(params.silent)
				{
					PresetBrowser.this.loadGroup(GroupType.eGroupType_Local, false);
				}
				else
				{
					presetAdapter.clear();
					Toast.makeText(PresetBrowser.this, data, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				loadPresetJson(data);
			}
		}
	};

	private Context getContext()
	{
		return this;
	}
	
	/**
	 * Repeats the last fetch with its stored query; used after actions that change the list.
	 */
	public void reloadCurrentGroup()
	{
		loadGroupWithQuery(currentGroup, currentQuery, false);
	}

	/**
	 * Each case shows a progress indicator that the callback dismisses when the reply arrives. The
	 * local group ignores the silent flag, and only the search group uses the query. The group and
	 * query are stored right away, before the reply arrives, so a later reload repeats this
	 * request.
	 */
	public void loadGroupWithQuery(GroupType groupType, String query, Boolean silent)
	{
		switch(groupType)
		{
			case eGroupType_Own:
			{
				showProgress("Loading...");
				PresetManager.fetchOwnPresets(loadCallback, silent);
				break;
			}

			case eGroupType_Best:
			{
				showProgress("Loading...");
				PresetManager.fetchBestPresets(loadCallback, silent);
				break;
			}
		
			case eGroupType_MyFavourites:
			{
				showProgress("Loading...");
				PresetManager.fetchFavPresets(loadCallback, silent);
				break;
			}
		
			case eGroupType_All:
			{
				showProgress("Loading...");
				PresetManager.fetchAllPresets(loadCallback, silent);
				break;
			}
			
			case eGroupType_Latest:
			{
				showProgress("Loading...");
				PresetManager.fetchLatestPresets(loadCallback, silent);
				break;
			}

			case eGroupType_Local:
			{
				showProgress("Loading...");
				PresetManager.fetchLocalPresets(loadCallback);
				break;
			}

			case eGroupType_Search:
			{
				showProgress("Loading...");
				PresetManager.searchPresets(loadCallback, query);
				break;
			}
			
		}
		
		currentGroup = groupType;
		currentQuery = query;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu info carries the list position of the long-pressed row; each branch below looks
		// the preset up by that position.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

		if(item.getItemId() == R.id.mnDelete)
		{
			final PresetInfo presetInfo = (PresetInfo) presetList.getItemAtPosition(info.position);
			if(presetInfo != null)
			{
				Log.d("PresetBrowser", "onContextMenuItemSelected: " + item.toString() + info.toString());
				
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder
				  .setMessage("Okay to delete preset \'" + presetInfo.name + "\'?")
				  .setCancelable(false)
				  .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener()
		          {
		              @Override
		              public void onClick(DialogInterface dialog, int id)
		              {
		            	  // Presets backed by a file are deleted on the device; the others are
		            	  // deleted on the server by id.
		            	  if(presetInfo.hasFile)
		            	  {
		            		  PresetManager.deletePreset(PresetBrowser.this.toastCallback, presetInfo);
		            	  }
		            	  else
		            	  {
		            		  PresetManager.deletePresetRemote(PresetBrowser.this.toastCallback, presetInfo.presetId);
		            	  }
		            	  
		            	  reloadCurrentGroup();
		              }
		          })
				  .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener()
		          {
		               @Override
		               public void onClick(DialogInterface dialog, int id)
		               {
		                    dialog.cancel();
		               }
		          });
		        
				AlertDialog confirmDialog = builder.create();
				confirmDialog.show();
		    	 
				
			}
			
			return true;
		}
		else if(item.getItemId() == R.id.mnRename)
		{
			final PresetInfo presetInfo = (PresetInfo) presetList.getItemAtPosition(info.position);
			if(presetInfo != null)
			{
				showSaveDialog(this, SavePresetDialog.SaveMode.Rename, presetInfo);
			}
			
			return true;
		}
		else if(item.getItemId() == R.id.mnCopyToWeb)
		{
			// Uploading needs a login; without one, the login dialog is shown and nothing is
			// uploaded.
			if(getAppState().needsLogin())
			{
				getAppState().showLoginDialog();
				return true;
			}
			
			PresetInfo presetInfo = (PresetInfo) presetList.getItemAtPosition(info.position);
			
			if(presetInfo != null)
			{
				PresetManager.uploadPresetJson(presetInfo.json, errorCallback);
			}
			
			return true;
		}
		else if(item.getItemId() == R.id.mnCopyToLocalStorage)
		{
			if(getAppState().needsLogin())
			{
				getAppState().showLoginDialog();
				return true;
			}

			final PresetInfo presetInfo = (PresetInfo) presetList.getItemAtPosition(info.position);
			
			if(presetInfo != null)
			{
				// The preset is fetched in full by id, then the JSON object in the reply is saved
				// locally. Progress is dismissed on both the success and the parse-failure paths.
				WebInterface.Callback loadPresetCallback = new WebInterface.Callback()
				{
					@Override
					public void onResult(WebInterface.RequestParams params)
					{
						try
						{
							JSONObject json = new JSONObject(params.response);
							
							PresetManager.saveLocalPreset(json);
						}
						catch(JSONException e)
						{
							e.printStackTrace();
							showInvalidDataError();
						}
						
						dismissProgress();
					}
				};
				
				showProgress("Loading...");
				PresetManager.fetchPresetById(loadPresetCallback, presetInfo.presetId);
			}
			
			return true;
		}
		else if(item.getItemId() == R.id.mnShowPresetsFromThisUser)
		{
			final PresetInfo presetInfo = (PresetInfo) presetList.getItemAtPosition(info.position);
			// The user must be set and not empty, since it is sent as the key of the user-presets
			// fetch.
			if(presetInfo != null  &&  presetInfo.user != null  &&  presetInfo.user.length() > 0)
			{
				showProgress("Loading...");
				PresetManager.fetchUserPresets(loadCallback, presetInfo.user);
			}
			
			return true;
		}
		else if(item.getItemId() == R.id.mnReplaceWithCurrentPatch)
		{
			if(getAppState().needsLogin())
			{
				getAppState().showLoginDialog();
				return true;
			}
			
			final PresetInfo presetInfo = (PresetInfo) presetList.getItemAtPosition(info.position);
			
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder
			  .setMessage("Really overwrite preset " + presetInfo.name + " with current synthesizer settings?")
			  .setCancelable(false)
			  .setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener()
	          {
	              @Override
	              public void onClick(DialogInterface dialog, int id)
	              {
	            	  showProgress("Overwriting preset...");
	            	  
	            	  // Captures the current synthesizer settings as preset JSON, then adds the
	            	  // target preset's id so the request names which preset to overwrite.
	            	  JSONObject presetInfoJson = PresetManager.captureCurrentPreset("", "", PresetManager.getCurrentPresetId());
	            	  
	            	  try
	            	  {
	                	  presetInfoJson.accumulate("id", presetInfo.presetId);
	                	  // A false return means no request was sent, so no callback will dismiss
	                	  // the progress; it is dismissed here and the restricted dialog is shown
	                	  // instead.
	                	  if(!PresetManager.modifyPresetRemote(presetInfoJson, errorCallback))
	                	  {
	                		  dismissProgress();
	                		  getAppState().showRestrictedDialog();
	                	  }
	            	  }
	            	  catch(JSONException e)
	            	  {
	            		  e.printStackTrace();
	            		  dismissProgress();
	            	  }
	              }
	          })
			  .setNegativeButton(getText(R.string.no), new DialogInterface.OnClickListener()
	          {
	               @Override
	               public void onClick(DialogInterface dialog, int id)
	               {
	                    dialog.cancel();
	               }
	          });
	        
			AlertDialog confirmDialog = builder.create();
			confirmDialog.show();

			return true;
		}
		else if(item.getItemId() == R.id.mnVote)
		{
			final PresetInfo presetInfo = (PresetInfo) presetList.getItemAtPosition(info.position);
			if(presetInfo != null)
			{
				VoteDialog voteDialog = new VoteDialog(this, presetInfo);
				voteDialog.show();
				
		        return true;
			}
			
			return false;
		}
		else if(item.getItemId() == R.id.mnShare)
		{
			final PresetInfo presetInfo = (PresetInfo) presetList.getItemAtPosition(info.position);
			if(presetInfo != null)
			{
				// Hands a plain-text message to the system chooser; the text is a link built from
				// the preset id, so it only works for presets that have a server id.
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Heat Synthesizer Preset \'" + presetInfo.name + "\'");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "http://api.presets.example/preset_get.php?id=" + presetInfo.presetId);
				startActivity(Intent.createChooser(sendIntent, getText(R.string.sharePreset)));
			}
			
			return false;
		}
		else if(item.getItemId() == R.id.mnAddToFavs)
		{
			PresetInfo presetInfo = (PresetInfo) presetList.getItemAtPosition(info.position);
			
			if(presetInfo != null)
			{
				showProgress("Loading...");
				// The favourites list is reloaded right after the request is sent, so it reflects
				// the change once the server has applied it.
				PresetManager.addPresetToFavs(toastCallback, presetInfo.presetId);
				reloadCurrentGroup();
			}
			
			return true;
		}
		else if(item.getItemId() == R.id.mnRemoveFromFavs)
		{
			PresetInfo presetInfo = (PresetInfo) presetList.getItemAtPosition(info.position);
			
			if(presetInfo != null)
			{
				showProgress("Loading...");
				PresetManager.removePresetFromFavs(toastCallback, presetInfo.presetId);
				reloadCurrentGroup();
			}

			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Both lists send clicks to onItemClick, which tells them apart by view id.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.presetbrowser);

		ListView groupList = (ListView)findViewById(R.id.listPresetGroups);
		presetList = (ListView)findViewById(R.id.listPresets);

		// The order of this list sets the order of the group rows on screen; each row carries the
		// GroupType that loadGroupWithQuery switches on.
		ArrayList<PresetGroup> groupContent = new ArrayList<PresetGroup>();
		groupContent.add(new PresetGroup(getResources().getString(R.string.YourPresets), GroupType.eGroupType_Own));
		groupContent.add(new PresetGroup(getResources().getString(R.string.BestPresets), GroupType.eGroupType_Best));
		groupContent.add(new PresetGroup(getResources().getString(R.string.MyFavourites), GroupType.eGroupType_MyFavourites));
		groupContent.add(new PresetGroup(getResources().getString(R.string.LatestPresets), GroupType.eGroupType_Latest));
		groupContent.add(new PresetGroup(getResources().getString(R.string.AllPresets), GroupType.eGroupType_All));
		groupContent.add(new PresetGroup(getResources().getString(R.string.LocalPresets), GroupType.eGroupType_Local));
		groupContent.add(new PresetGroup(getResources().getString(R.string.Search), GroupType.eGroupType_Search));
	
		GroupAdapter groupAdapter = new GroupAdapter(this, groupContent);
		groupList.setAdapter(groupAdapter);
		groupList.setOnItemClickListener(this);
		
		ArrayList<PresetInfo> presetContent = new ArrayList<PresetInfo>();
		presetAdapter = new PresetAdapter(this, presetContent);
		
		presetList.setClickable(true);
		presetList.setAdapter(presetAdapter);
		presetList.setOnItemClickListener(this);
		// Only the preset list gets a context menu; group rows respond only to plain clicks.
		registerForContextMenu(presetList);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		
		// The long-pressed preset is read from the adapter at the menu's position so that its
		// flags can decide which items show.
		if(view.getId() == presetList.getId())
		{
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			PresetInfo presetInfo = presetAdapter.getItem(info.position);
		
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.contextmenu_preset, menu);

			Boolean isLoggedIn = getAppState().isLoggedIn();		
			Boolean isLocalList = presetInfo.hasFile;
			// A preset with no user counts as owned, which covers file-backed presets; otherwise
			// it is owned only when the logged-in username matches its user.
			Boolean isOwn = (presetInfo.user == null  ||  presetInfo.user.isEmpty())  ||  (isLoggedIn  &&  getAppState().getUsername().equals(presetInfo.user));
			Boolean hasVoted = presetInfo.ownVote;
			Boolean isFav = presetInfo.favorite;
			
			for(int i = 0; i < menu.size(); ++i)
			{
				MenuItem item = menu.getItem(i);
				// Both the local-list flag and the has-file flag come from presetInfo.hasFile, so
				// local presets hide all web actions.
				updateMenuItemVisibility(item, presetInfo.hasFile, isLoggedIn, isLocalList, isOwn, hasVoted, isFav);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_presetbrowser, menu);
		
		super.onCreateOptionsMenu(menu);
		return true;
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    	// One handler serves both lists; the row object is cast to the type that matches the list
    	// that was clicked.
    	Object data = parent.getItemAtPosition(position);
    	
		if(parent.getId() == R.id.listPresetGroups)
		{
			PresetGroup group = (PresetGroup) data;

			// Search opens a dialog to enter the query instead of loading at once.
			if(group.type == GroupType.eGroupType_Search)
			{
				SearchDialog searchDialog = new SearchDialog(this);
				searchDialog.show();
			}
			else
			{
				loadGroup(group.type, false);
			}
		}
		else if(parent.getId() == R.id.listPresets)
    	{
			PresetInfo preset = (PresetInfo) data;
			Log.d("PresetBrowser", "onPresetSelected: " + preset.name);
			
			// A preset that already carries its parameters is loaded directly; otherwise its full
			// data is fetched by id first, with progress shown until the reply arrives.
			if(preset.paramsString != null)
			{
				loadPreset(preset);
			}
			else
			{
				showProgress("Loading...");
				PresetManager.fetchPresetById(presetListener, preset.presetId);
			}
    	}
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	// The hint is shown once: the setting is set to 1 right after, so later resumes skip it.
    	if(getAppState().getSettings().get(SettingKey.PresetHintSeen) == 0)
    	{
        	getAppState().showHint(R.string.presethint);
        	getAppState().getSettings().set(SettingKey.PresetHintSeen, 1);
    	}
	}

	@Override
    protected void onStart()
    {
    	super.onStart();
		// Loads silently, so when the server fails the local presets are shown without an error
		// toast.
		loadGroupWithQuery(currentGroup, currentQuery, true);
	}
}
