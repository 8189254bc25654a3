/*
 * Runs the online hub screen with three tabs: creating a game, per-mode rank lists and a lobby
 * chat. Replies to network requests arrive through onNetworkCustomMsg, which starts TournamentGame
 * for a created game or a replay, fills the cached rank listings, and keeps the chat user map and
 * message buffer up to date. Rank pages are requested lazily per mode. requestsCnt counts requests
 * that have not finished and drives the rank tab's spinner. Scrolling near the bottom of the table
 * requests the next page after a short countdown. Dialog callbacks use inCheckUnfinished to tell
 * the saved-game prompt apart from other alerts.
 */
package com.lanrano.multibubbles.trial.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanrano.multibubbles.trial.R;
import com.lanrano.multibubbles.trial.engine.network.Network;
import com.lanrano.multibubbles.trial.misc.CountDown;
import com.lanrano.multibubbles.trial.misc.RankListing;
import com.lanrano.multibubbles.trial.misc.RankRow;
import com.lanrano.multibubbles.trial.misc.TagData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Receives its own radio-group, tab, scroll-touch and chat-editor events, so each callback below
 * can rely on the view fields set in onCreate.
 */
public class OnlineMain extends BaseNetworkActivity implements RadioGroup.OnCheckedChangeListener, TabHost.OnTabChangeListener, View.OnTouchListener, TextView.OnEditorActionListener {
	private static final int MENU_PROFILE_ID = 6;
	
	/**
	 * Chat message kinds; showChatMessage picks an HTML template by these values.
	 */
	private static final int CHAT_TYPE_USERMSG = 1;
	private static final int CHAT_TYPE_SELFMSG = 2;
	private static final int CHAT_TYPE_JOINMSG = 3;
	private static final int CHAT_TYPE_QUITMSG = 4;
	private static final int CHAT_TYPE_TIMEOUTMSG = 5;
	private static final int CHAT_TYPE_WELCOMEMSG = 6;
	
	
	/**
	 * Both are 1-based (spinner position + 1) and persisted under "onlineMode" and "onlineType";
	 * they default to 1 when nothing is stored.
	 */
	private int loadedMode;
	private int loadedType;
	/**
	 * Index 0 to 4 is standard, continuous, continuousC, shifter and megashift, the same order
	 * used by getRankListingByCheckId and getRankListingByNetOp.
	 */
	private RankListing[] rankLists;
	/**
	 * Incremented when a rank page request is sent, decremented when an info reply has no rows or
	 * when a listing stops waiting for rows; the rank spinner hides at zero.
	 */
	private int requestsCnt = 0;
	private TabHost tabHost;
	/**
	 * While true, onCheckedChanged does not load anything; the first load happens when the rank
	 * tab is first opened.
	 */
	private boolean isFirstTimeRanking = true;
	private RadioGroup group;
	private TableLayout rankingTable;
	private RelativeLayout barContainer;
	private ScrollView rankScroll;
	/**
	 * cd is non-null while a countdown is pending; timerCheckId is the radio id checked when it
	 * started, so a page is fetched only if that mode is still selected.
	 */
	private CountDown cd;
	private int timerCheckId;
	
	/**
	 * True between sendChatEnter and sendChatQuit, so entering the lobby tab again does not
	 * reconnect.
	 */
	private boolean chatConnected = false;
	private LinearLayout chatUsersLayout;
	private LinearLayout chatContainer;
	private WebView chatWindow;
	private EditText chatText;
	/**
	 * After entering chat, the number of existing users whose join messages are still expected;
	 * while above zero, joins are silent.
	 */
	private int chatUsersNum = 0;
	/**
	 * HTML snippets, oldest at index 0, capped at CHAT_MSG_BUFFER; created on first entry and kept
	 * across reconnects.
	 */
	private ArrayList<String> chatMessages;
	/**
	 * Byte limit for an outgoing UTF-8 message; incoming messages whose arg2 exceeds it are not
	 * shown.
	 */
	private static final int MESSAGE_LIMIT = 500;
	private static final int CHAT_MSG_BUFFER = 50;
	/**
	 * User id to nickname for the current chat session; null when not in chat.
	 */
	private HashMap<Long, String>chatUsers;
	private RelativeLayout barContainer2;
	
	/**
	 * Score and mode captured when a replay button is pressed, used once the replay reply arrives.
	 */
	private int lastReplayScore;
	private int replayMode;
	
	/**
	 * True only while the unfinished-game prompt is showing.
	 */
	private boolean inCheckUnfinished;
	
    /**
     * Without a network or user, hands the bundle to callOnCreate and finishes before
     * super.onCreate or any layout, so none of the fields below are set.
     */
    public void onCreate(Bundle savedInstanceState) {
    	if(network == null || networkUser == null) {
    		callOnCreate(savedInstanceState);
    		finish();
    		return;
    	}
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_main);
        
        // one ranking listing per game mode
        rankLists = new RankListing[] {new RankListing(), new RankListing(), new RankListing(), new RankListing(), new RankListing()};
        
        tabHost = (TabHost)findViewById(R.id.tab_host);
        // A TabHost found by id must be set up before tabs are added.
        tabHost.setup();
        tabHost.setOnTabChangedListener(this);
        
        TabHost.TabSpec ts = tabHost.newTabSpec("CREATE_GAME");
        ts.setIndicator(null, getResources().getDrawable(R.drawable.icon_create_game));
        ts.setContent(R.id.tab_create_game);
        tabHost.addTab(ts);
        ts = tabHost.newTabSpec("RANK_LIST");
        ts.setIndicator(null, getResources().getDrawable(R.drawable.icon_ranklist));
        ts.setContent(R.id.tab_ranklist);
        tabHost.addTab(ts);
        ts = tabHost.newTabSpec("LOBBY");
        ts.setIndicator(null, getResources().getDrawable(R.drawable.icon_lobby));
        ts.setContent(R.id.tab_lobby);
        tabHost.addTab(ts);
        // Tab indexes are 0 create, 1 ranks, 2 lobby; onClick and onTabChanged switch on these
        // numbers.
        tabHost.setCurrentTab(0);
        
        int[] buttons = new int[1];
        buttons[0] = R.id.ButPlay;
        butSetListener(buttons);
        
        // restore mode/type
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		loadedMode = pref.getInt("onlineMode", 1);
		loadedType = pref.getInt("onlineType", 1);
		
		Spinner modes = (Spinner)findViewById(R.id.SpinnerModes);
		Spinner types = (Spinner)findViewById(R.id.SpinnerTypes);
		
		// Spinners are 0-based, so a stored mode of 3 selects position 2.
		modes.setSelection(loadedMode - 1);
		types.setSelection(loadedType - 1);
        
        // The message of the day is shown first and cleared; when that dialog closes, onCancel or
        // onClick sees inCheckUnfinished false and runs checkUnfinished, so the saved-game prompt
        // follows it.
        if((motdTitle != null && !motdTitle.equals("")) || (motd != null && !motd.equals(""))) {
        	showAlertView((motdTitle != null && !motdTitle.equals("")) ? motdTitle : null, (motd != null && !motd.equals("")) ? motd : null, false, 0, R.string.but_close, 0, R.drawable.icon_envelope);
        	motdTitle = null;
        	motd = null;
        } else {
        	checkUnfinished();
        }

        WindowManager wm = getWindowManager();
        Display d = wm.getDefaultDisplay();
        // Screens wider than 320 pixels get the longer label.
        if(d.getWidth() > 320) {
        	((RadioButton)findViewById(R.id.RadioMegaShift)).setText("MegaShift");
        }

	    group = (RadioGroup)findViewById(R.id.modes);
	    group.setOnCheckedChangeListener(this);
	    rankingTable = (TableLayout)findViewById(R.id.RankTable);
	    
	    TabWidget widget = (TabWidget)findViewById(android.R.id.tabs);
	    
	    // Tab indicators 1 and 2 (ranks and lobby) each get a hidden spinner container.
	    ViewGroup tab = (ViewGroup)widget.getChildAt(1);
	    barContainer = getProgressBar();
	    tab.addView(barContainer);
	    
	    tab = (ViewGroup)widget.getChildAt(2);
	    barContainer2 = getProgressBar();
	    tab.addView(barContainer2);
	    
	    // Any onCheckedChanged this triggers is ignored because isFirstTimeRanking is still true.
	    group.check(R.id.RadioStandard);
	    
	    rankScroll = (ScrollView)findViewById(R.id.RankScroll);
	    // Touch events on the rank scroll drive the paging countdown in onTouch.
	    rankScroll.setOnTouchListener(this);
	    
	    chatText = (EditText)findViewById(R.id.ChatText);
	    chatUsersLayout = (LinearLayout)findViewById(R.id.users);
	    chatContainer =  (LinearLayout)findViewById(R.id.chat_container2);
	    
	    chatText.setOnEditorActionListener(this);
    }
    
    // menu
  	
  	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the profile entry before the base class adds its own items.
		menu.add(0, MENU_PROFILE_ID, 0, R.string.menu_profile).setIcon(R.drawable.icon_profile);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * The profile item opens Profile; all other items go to the base class.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		
		switch (item.getItemId()) {
			case MENU_PROFILE_ID:
				loadActivity(Profile.class);
				ret = true;
				break;
				
			default:
				ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
    
    /// events
    
	public void onClick(View v) {
		playSound(R.raw.blip);
		
		if(tabHost.getCurrentTab() == 0) {
			switch(Integer.parseInt((String)v.getTag())) {
				case 1:		
					Spinner modes = (Spinner)findViewById(R.id.SpinnerModes);
					Spinner types = (Spinner)findViewById(R.id.SpinnerTypes);
					
					// Only the first type position sends a request; any other type shows the
					// network_trial_tournament notice instead.
					if(types.getSelectedItemPosition() == 0) {
						boolean changed = false;
						SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
						
						// Only changed values are written, and the editor commits only when at
						// least one changed.
						if(modes.getSelectedItemPosition() + 1 != loadedMode) {
							loadedMode = modes.getSelectedItemPosition() + 1;
							editor.putInt("onlineMode", loadedMode);
							changed = true;
						}
						
						if(types.getSelectedItemPosition() + 1 != loadedType) {
							loadedType = types.getSelectedItemPosition() + 1;
							editor.putInt("onlineType", loadedType);
							changed = true;
						}
						
						if(changed) editor.commit();
						
						// This blocking alert stays until the NET_OP_CREATE_GAME reply hides it.
						showAlertView(R.string.network_initializing, getString(R.string.network_loading_state), true, 0, 0, 0, R.drawable.icon_connected);
				
						network.sendCreateGame(loadedMode, loadedType);
					} else {
						showAlertView(R.string.network_trial, getString(R.string.network_trial_tournament), false, android.R.string.ok, 0, 0, R.drawable.icon_exclamation_small);
					}
					
					break;
			}
		} else if(v.getTag() instanceof TagData) {
			TagData data = (TagData)v.getTag();
			
			// arg1 is the game id and arg2 the score, as set in getBody.
			long gameId = data.arg1;
			lastReplayScore = data.arg2;
			
			// The mode is captured now because the radio selection may change before the reply.
			replayMode = checkId2GameMode(group.getCheckedRadioButtonId());
			
			showAlertView(R.string.network_initializing, getString(R.string.network_loading_state), true, 0, 0, 0, R.drawable.icon_connected);
					
			network.sendTournamentReplayRank(gameId);
		} else {
			// share tournament
			int data[] = (int [])v.getTag();
			
			getSocial().hasOnline(data[0], data[1], data[2]);
		}
	}
	
	/**
	 * Looks in the preferences file named by getStateKey; a positive "size" means a saved game,
	 * and "s0" holds its 1-based mode, so s0 = 2 names gameModes[1] in the prompt.
	 */
	private void checkUnfinished() {
		SharedPreferences pref = getSharedPreferences(getStateKey(), MODE_PRIVATE);
		int size = pref.getInt("size", 0);
		
		if(size > 0) {
			inCheckUnfinished = true;
			
			String[] gameModes = getResources().getStringArray(R.array.game_modes);
			
			showAlertView(R.string.alert_title_unfinished_game, "Unfinished " + gameModes[(int)pref.getLong("s0", 1) - 1] + " game. Do you want to finish it now?", false,
				android.R.string.yes, android.R.string.no, 0, R.drawable.icon_question);
		}
	}
	
	/**
	 * Cancelling the saved-game prompt discards the state; cancelling any other alert runs the
	 * check afterwards.
	 */
	public void onCancel(DialogInterface dialog) {
		if(inCheckUnfinished) {
			inCheckUnfinished = false;
			clearState();
		} else {
			checkUnfinished();
		}
	}

	/**
	 * Yes starts the game with zero id, seed, mode and total plus the state key; no clears the
	 * state; other buttons only reset the flag.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if(inCheckUnfinished) {
			inCheckUnfinished = false;
			
			switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					startGame(0, 0, 0, 0);
					break;
					
				case DialogInterface.BUTTON_NEGATIVE:
					clearState();
					break;
			}
		} else {
			checkUnfinished();
		}
	}
    
    /**
     * Dispatches network replies by op; each branch casts obj to the type that op carries.
     */
    public void onNetworkCustomMsg(Object obj, int op) {
    	switch(op) {
			case Network.NET_OP_CHAT_MSG:
				TagData data = (TagData)obj;
				
				// arg1 is looked up as the sender id in chatUsers and arg3 is the text.
				if(data.arg2 <= MESSAGE_LIMIT) {
					showChatMessage(chatUsers.get(data.arg1), data.arg3, CHAT_TYPE_USERMSG);
				}
				break;
				
    		case Network.NET_OP_CHAT_ENTER:
    			// obj is the number of users already present; the map gets one extra slot for the
    			// local user added next.
    			chatUsersNum = (Integer)obj;
    			chatUsers = new HashMap<Long, String>(chatUsersNum + 1);
    			
    			chatUsers.put(networkUser.getId(), networkUser.getNickname());
    			
    			if(chatMessages == null) {
    				chatMessages = new ArrayList<String>(CHAT_MSG_BUFFER);
    			}
    			
    			// With nobody else present the lobby is ready at once; otherwise readiness waits
    			// for that many join messages.
    			if(chatUsersNum == 0) {
    				barContainer2.setVisibility(View.GONE);
    				updateChatUsers();
    				showChatMessage(null, null, CHAT_TYPE_WELCOMEMSG);
    			}
    			break;
    			
			case Network.NET_OP_CHAT_JOIN:
				data = (TagData)obj;

				chatUsers.put(data.arg1, data.arg3);
				
				// For example, entering with 2 users: the first join drops the count to 1, the
				// second to 0 and shows the list and welcome; later joins print a join line.
				if(chatUsersNum > 0) {
					chatUsersNum--;
					
					if(chatUsersNum == 0) {
						barContainer2.setVisibility(View.GONE);
						updateChatUsers();
						showChatMessage(null, null, CHAT_TYPE_WELCOMEMSG);
					}
				} else {
					updateChatUsers();
					showChatMessage(data.arg3, null, CHAT_TYPE_JOINMSG);
				}
				break;
				
			case Network.NET_OP_CHAT_QUIT:
        		// remove returns the nickname of the leaving id, shown in the quit line, and takes
        		// it out of the list.
        		showChatMessage(chatUsers.remove((Long)obj), null, CHAT_TYPE_QUITMSG);
        		
				updateChatUsers();
				break;
				
			case Network.NET_OP_CHAT_TIMEOUT:
        		showChatMessage(chatUsers.remove((Long)obj), null, CHAT_TYPE_TIMEOUTMSG);
        		
        		updateChatUsers();
				break;
				
			case Network.NET_OP_REPLAY_TOURNAMENT_RANK:
				// replay[0] is the game id and replay[1] the seed.
				long []replay = (long [])obj;
				
				hideAlertView();
			
				startGame(replay[0], replay[1], replayMode, lastReplayScore);
				break;
				
			case Network.NET_OP_CREATE_GAME:
				Long vals[] = (Long [])obj;
				
				long gameId = vals[0];
				long seed = vals[1];
				
				hideAlertView();
				
				startGame(gameId, seed, loadedMode, 0);
				break;
				
    		// info[0] names the listing, info[1] is how many rows follow, and info[2] == 1 means more
    		// pages exist. When no rows follow, this reply ends the request, so the pending count
    		// drops here instead of on a last row.
    		case Network.NET_OP_RANK_INFO:
    			int[] info = (int[])obj;
    			RankListing listing = getRankListingByNetOp(info[0]);
    			
    			if(info[1] == 0) {
    				requestsCnt--;
    				
    				if(requestsCnt == 0) {
    					barContainer.setVisibility(View.GONE);
    				}
    			} else {
    				// The listing counts down these expected rows as they arrive in the per-mode
    				// rank replies.
    				listing.setWaitingCount(info[1]);
    			}
    			
    			listing.setHasMore(info[2] == 1);
    			listing.setInInfoRequest(false);
    			break;
    			
        	case Network.NET_OP_RANK_STANDARD:
        	case Network.NET_OP_RANK_CONTINUOUS:
        	case Network.NET_OP_RANK_CONTINUOUSC:
        	case Network.NET_OP_RANK_SHIFTER:
        	case Network.NET_OP_RANK_MEGASHIFT:
        		// Each row reply carries one RankRow; addRow returns its 1-based place for
        		// display.
        		RankRow r = (RankRow)obj;
        		listing = getRankListingByNetOp(op);
        		
        		int pos = listing.addRow(r);
        		
        		// only stop when not awaiting for a new one
        		if(!listing.isWaiting()) {
        			requestsCnt--;

        			if(requestsCnt == 0) {
        				barContainer.setVisibility(View.GONE);
        			}
        		}
        		
        		// Rows for other modes are only cached and are drawn when the user switches to
        		// that mode.
        		if(listing == getRankListingByCheckId(group.getCheckedRadioButtonId())) {
        			rankingTable.addView(getBody(r.gameId, pos, r.nickname, r.score));
        		}
        		break;      
    	}
	}

	/**
	 * Names both the saved-state preferences file and the "stateKey" passed to the game.
	 */
	protected String getStateKey() {
		return "onlineState";
	}

	/**
	 * Plays a click and reloads the table for the newly checked mode.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(!isFirstTimeRanking) {
			playSound(R.raw.click);
			loadMode(checkedId);
		}
	}

	/**
	 * Always rebuilds the table. A cached listing is redrawn with places x + 1; an empty one sends
	 * a page request unless one is already pending, in which case rows appear as they arrive.
	 */
	private void loadMode(int checkedId) {
		addHeader();
		
		RankListing listing = getRankListingByCheckId(checkedId);
    	
    	int listingSize = listing.getSize();

    	if(listingSize == 0) {
    		if(!listing.isWaiting()) {
    			listing.setInInfoRequest(true);
			
    			requestsCnt++;
			
    			barContainer.setVisibility(View.VISIBLE);
    			network.sendRankRequest(checkId2NetOp(checkedId), listing.getNextPage());
    		}
    	} else {
    		for(int x = 0; x < listingSize; x++) {
    			RankRow r = listing.getRow(x);
        		rankingTable.addView(getBody(r.gameId, x + 1, r.nickname, r.score));
    		}
    	}
	}
	
	/**
	 * Requests the next page only if the mode checked when the countdown started is still checked,
	 * the listing reports more pages and no request is pending.
	 */
	private void loadModeNext() {
		if(timerCheckId == group.getCheckedRadioButtonId()) {
			RankListing listing = getRankListingByCheckId(timerCheckId);
			
			if(listing.hasMore() && !listing.isWaiting()) {
				listing.setInInfoRequest(true);
			
				requestsCnt++;
				
				barContainer.setVisibility(View.VISIBLE);
				network.sendRankRequest(checkId2NetOp(timerCheckId), listing.getNextPage());		
			}
		}
	}

	/**
	 * Clears the table and adds a description, a header row weighted 1:3:2 for place, player and
	 * score, two fixed-width columns for share and play, and a 1-pixel separator.
	 */
	private void addHeader() {
		rankingTable.removeAllViews();
		
		TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        TextView t = new TextView(this);
        t.setTextAppearance(this, R.style.HelpDescTextAppearance);
        t.setText(R.string.ranking_desc);
        t.setPadding(0, 0, 0, 5);
        t.setLayoutParams(params);
        rankingTable.addView(t);
        
		// head
		TableRow row = new TableRow(this);
		
		params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		t = new TextView(this);
		t.setLayoutParams(params);
		t.setText(R.string.label_rank_pos);
		t.setTextAppearance(this, R.style.RankHeaderTextAppearance);
		row.addView(t);
		
		params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		params.weight = 3;
		t = new TextView(this);
		t.setLayoutParams(params);
		t.setText(R.string.label_rank_player);
		t.setTextAppearance(this, R.style.RankHeaderTextAppearance);
		t.setGravity(Gravity.LEFT);
		row.addView(t);
		
		params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		params.weight = 2;
		t = new TextView(this);
		t.setLayoutParams(params);
		t.setText(R.string.label_score);
		t.setTextAppearance(this, R.style.RankHeaderTextAppearance);
		t.setGravity(Gravity.CENTER_HORIZONTAL);
		row.addView(t);
		
		params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		params.weight = 0;
		// 50 density-independent units in pixels; the play column below reuses these same params.
		params.width = (int)(50 * getScreenDensity());
		t = new TextView(this);
		t.setLayoutParams(params);
		t.setText(R.string.label_share);
		t.setTextAppearance(this, R.style.RankHeaderTextAppearance);
		t.setGravity(Gravity.CENTER_HORIZONTAL);
		row.addView(t);
		
		t = new TextView(this);
		t.setLayoutParams(params);
		t.setText(R.string.label_rank_play);
		t.setTextAppearance(this, R.style.RankHeaderTextAppearance);
		t.setGravity(Gravity.CENTER_HORIZONTAL);
		row.addView(t);
		
		rankingTable.addView(row);
		
        View sep = new View(this);
        TableLayout.LayoutParams sepParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, 1);
        sep.setLayoutParams(sepParams);
        sep.setBackgroundColor(0xff9c9c9c);
        rankingTable.addView(sep);
	}
    
    /**
     * Builds one row; only rows whose nickname equals the local user's get a share button, others
     * get an empty TextView so the play column stays aligned.
     */
    private View getBody(long id, int place, String username, int score) {
		TableRow row = new TableRow(this);
		
		TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT);
		params.weight = 1;
		TextView t = new TextView(this);
		t.setLayoutParams(params);
		t.setText(Integer.toString(place));
		t.setTextAppearance(this, R.style.RankBodyTextAppearance);
		t.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(t);
		
		params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT);
		params.weight = 3;
		t = new TextView(this);
		t.setLayoutParams(params);
		t.setText(username);
		// Caps the name column at 100 pixels.
		t.setMaxWidth(100);
		t.setTextAppearance(this, R.style.RankBodyTextAppearance);
		t.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		row.addView(t);
		
		params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT);
		params.weight = 2;
		t = new TextView(this);
		t.setLayoutParams(params);
		t.setText(Integer.toString(score));
		t.setTextAppearance(this, R.style.RankBodyTextAppearance);
		t.setGravity(Gravity.CENTER);
		row.addView(t);
		
		params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT);
		params.weight = 0;
		
		if(networkUser.getNickname().equals(username)) {
			LinearLayout c = new LinearLayout(this);
			
			ImageButton b = new ImageButton(this);
			b.setImageResource(R.drawable.icon_share);
			// The tag takes the mode checked when the row is built.
			b.setTag(new int[]{checkId2GameMode(group.getCheckedRadioButtonId()), place, score});
			b.setOnClickListener(this);
			
			c.setLayoutParams(params);
			c.setGravity(Gravity.CENTER);
			
			c.addView(b);
			
			row.addView(c);
		} else {
			t = new TextView(this);
			t.setLayoutParams(params);
			row.addView(t);
		}
		
		LinearLayout c = new LinearLayout(this);
		
		ImageButton b = new ImageButton(this);
		b.setImageResource(R.drawable.icon_play);
		// onClick reads these back as arg1 (game id) and arg2 (score).
		b.setTag(new TagData(id, score));
		b.setOnClickListener(this);
		
		c.setLayoutParams(params);
		c.setGravity(Gravity.CENTER);
		
		c.addView(b);
		
		row.addView(c);
		
		return row;
    }
    
    /**
     * Any id other than the first four, MegaShift included, maps to index 4.
     */
    private RankListing getRankListingByCheckId(int checkId) {
    	RankListing listing;
    	
    	switch(checkId) {
    		case R.id.RadioStandard:
    			listing = rankLists[0];
    			break;
    			
    		case R.id.RadioContinuous:
    			listing = rankLists[1];
    			break;
    			
    		case R.id.RadioContinuousC:
    			listing = rankLists[2];
    			break;
    			
    		case R.id.RadioShifter:
    			listing = rankLists[3];
    			break;
    			
    		default:
    			listing = rankLists[4];
    	}
    	
    	return listing;
    }
    
    /**
     * Any op other than the first four maps to index 4.
     */
    private RankListing getRankListingByNetOp(int op) {
    	RankListing listing;
    	
    	switch(op) {
    		case Network.NET_OP_RANK_STANDARD:
    			listing = rankLists[0];
    			break;
    			
    		case Network.NET_OP_RANK_CONTINUOUS:
    			listing = rankLists[1];
    			break;
    			
    		case Network.NET_OP_RANK_CONTINUOUSC:
    			listing = rankLists[2];
    			break;
    			
    		case Network.NET_OP_RANK_SHIFTER:
    			listing = rankLists[3];
    			break;
    			
    		default:
    			listing = rankLists[4];
    	}
    	
    	return listing;
    }
	
	/**
	 * Maps a radio id to the rank request op; the default is megashift.
	 */
	private int checkId2NetOp(int checkId) {
		int op;
    	
    	switch(checkId) {
			case R.id.RadioStandard:
				op = Network.NET_OP_RANK_STANDARD;
				break;
				
			case R.id.RadioContinuous:
				op = Network.NET_OP_RANK_CONTINUOUS;
				break;
				
			case R.id.RadioContinuousC:
				op = Network.NET_OP_RANK_CONTINUOUSC;
				break;
				
			case R.id.RadioShifter:
				op = Network.NET_OP_RANK_SHIFTER;
				break;
				
			default:
				op = Network.NET_OP_RANK_MEGASHIFT;
    	}
    	
    	return op;
	}
	
	/**
	 * Game modes 1 to 5 follow the same order as rankLists, so mode equals index + 1.
	 */
	private int checkId2GameMode(int checkId) {
		int mode;
    	
    	switch(checkId) {
			case R.id.RadioStandard:
				mode = 1;
				break;
				
			case R.id.RadioContinuous:
				mode = 2;
				break;
				
			case R.id.RadioContinuousC:
				mode = 3;
				break;
				
			case R.id.RadioShifter:
				mode = 4;
				break;
				
			default:
				mode = 5;
    	}
    	
    	return mode;
	}

	/**
	 * Makes the first onTabChanged call silent.
	 */
	boolean isFirstSoundClick = true;
	
	public void onTabChanged(String tabId) {
		if(isFirstSoundClick) {
			isFirstSoundClick = false;
		} else {
			playSound(R.raw.click);
		}
		
		// The rank tab loads standard on its first visit; the lobby tab creates the WebView once
		// and connects if not already connected.
		switch(tabHost.getCurrentTab()) {
			case 1:
				if(isFirstTimeRanking) {
					isFirstTimeRanking = false;
					loadMode(R.id.RadioStandard);
				}
				
				break;
				
			case 2:
				if(chatConnected == false) {
					if(chatWindow == null) {
						chatWindow = new WebView(this);
						chatWindow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
						chatContainer.addView(chatWindow);
					}
					
					barContainer2.setVisibility(View.VISIBLE);
					
					chatConnected = true;
					network.sendChatEnter();
				}
				
				break;
		}
	}

	/**
	 * Leaves chat before launching so the session ends; chatMessages is kept, only the user map
	 * and list are cleared.
	 */
	private void startGame(long gameId, long seed, int mode, int progressTotal) {
		// clear chat
		if(chatConnected) {
	    	chatConnected = false;
	    		
			network.sendChatQuit();
	    	chatUsers = null;
	    		
			updateChatUsers();
		}
		
		Bundle b = new Bundle();
		b.putLong("gameId", gameId);
		b.putInt("mode", mode);
		b.putLong("seed", seed);
		b.putString("stateKey", getStateKey());
		// progressTotal is the replayed score for replays and 0 otherwise.
		b.putFloat("progressTotal", progressTotal);
			
		loadActivity(TournamentGame.class, b);
	}

	/**
	 * On finger lift, starts a CountDown unless one is pending; returns false so the ScrollView
	 * still handles the touch.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_UP:
				if(cd == null) {
					cd = new CountDown(this, 500, 500);
		    		timerCheckId = group.getCheckedRadioButtonId();
		    		cd.start();
				}
				break;
		}
			
		return false;
	}
    
    /**
     * Adds the newest snippet, dropping the oldest once CHAT_MSG_BUFFER is reached, then
     * re-renders the whole buffer; with 3 stored, size becomes 4, and with 50 stored it stays 50.
     */
    private void showChatMessage(String nickname, String message, int type) {
    	int size = chatMessages.size();
    	
    	if(size >= CHAT_MSG_BUFFER) {
    		chatMessages.remove(0);
    	} else {
    		size++;
    	}
    	
    	String msg = "";
    	
    	switch(type) {
			case CHAT_TYPE_USERMSG:
				msg = "<div style=\"color:#3a63cc;\"><b>" + escapeHTML(nickname) + ":</b> " + escapeHTML(message) + "</div>";
				break;
				
			case CHAT_TYPE_SELFMSG:
				msg = "<div><b>" + escapeHTML(nickname) + ":</b> " + escapeHTML(message) + "</div>";
				break;
				
			case CHAT_TYPE_JOINMSG:
				msg = "<div style=\"color:#c60101; font-style: italic;\">* " + escapeHTML(nickname) + " joined...</div>";
				break;
				
			case CHAT_TYPE_QUITMSG:
				msg = "<div style=\"color:#c60101; font-style: italic;\">* " + escapeHTML(nickname) + " left...</div>";
				break;
				
			case CHAT_TYPE_TIMEOUTMSG:
				msg = "<div style=\"color:#c60101; font-style: italic;\">* " + escapeHTML(nickname) + " timed out...</div>";
				break;
				
			case CHAT_TYPE_WELCOMEMSG:
				msg = "<div style=\"color:#c60101; font-style: italic;\">* Welcome!</div>";
				break;
    	}
    	
    	chatMessages.add(msg);
    	
		// Initial capacity is a rough size times 50 characters.
		StringBuffer buf = new StringBuffer(size * CHAT_MSG_BUFFER);    	
		buf.append("<style type=\"text/css\">body {font-family:Helvetica,Arial; padding:2px;margin:0;} div{padding-bottom:5px;}</style>");
			
		// Iterates from the end so the newest message is at the top.
		for(int x = size - 1; x >= 0; x--) {
    		buf.append(chatMessages.get(x));
    	}
			
    	chatWindow.loadDataWithBaseURL(null, buf.toString(), "text/html", "UTF-8", null);
    }
    
    /**
     * Lists nicknames in String natural order, one white single-line TextView each; when chatUsers
     * is null it only clears the list.
     */
    private void updateChatUsers() {
    	chatUsersLayout.removeAllViews();
    	
    	// only if online
    	if(chatUsers != null) {
    		ArrayList<String> users = new ArrayList<String>(chatUsers.values());
    		Collections.sort(users);
        
    		Iterator<String> iter = users.iterator();
    	
    		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	
    		while(iter.hasNext()) {
    			TextView t = new TextView(this);
    			t.setLayoutParams(params);
    			t.setLines(1);
    			t.setTextColor(0xffffffff);
    			t.setText(iter.next());
    			chatUsersLayout.addView(t);
    		}
    	}
    }
    
    /**
     * The ampersand is replaced first so entities from later replacements are not escaped again,
     * for example "<" becomes "&lt;" not "&amp;lt;".
     */
    private String escapeHTML(String s) {
    	  return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
	
	/**
	 * Returns a hidden, right-aligned container holding a small indeterminate spinner; callers
	 * show it by toggling its visibility.
	 */
	private RelativeLayout getProgressBar() {
		RelativeLayout barContainer = new RelativeLayout(this);
	    barContainer.setBackgroundResource(R.drawable.game_pcontainer);
	    RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    barParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    barContainer.setLayoutParams(barParams);
	    barContainer.setVisibility(View.GONE);
	    
	    ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    bar.setLayoutParams(params);
	    bar.setIndeterminate(true);
	    barContainer.addView(bar);
	    
	    return barContainer;
	}

	/**
	 * Clears cd so the next touch can start a countdown, then loads more when scrolled past 85
	 * percent; for a 2000-pixel table in a 500-pixel view, the maximum is 1520 and scrollY above
	 * 1292 triggers.
	 */
	public void onCountDownFinished() {
		cd = null;

		if(((float)rankScroll.getScrollY() / getMaxScroll()) > 0.85) {
			loadModeNext();
		}
	}
	
	/**
	 * Scrollable distance of the table inside the scroll view, plus 20 pixels.
	 */
	private int getMaxScroll() {
		return rankingTable.getHeight() - rankScroll.getHeight() + 20;
	}

	/**
	 * Ignores empty text; a message of at most MESSAGE_LIMIT UTF-8 bytes is cleared from the
	 * field, sent and echoed locally, while a longer one stays in the field. Any editor action is
	 * consumed.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		Editable edit = chatText.getText();
		String msg = edit.toString();
		
		if(!msg.equals("")) {
			try {
				byte[] bytes = msg.getBytes("UTF-8");
				
				if(bytes.length <= MESSAGE_LIMIT) {
					edit.clear();
					
					network.sendChatMsg(bytes);
					
					showChatMessage(networkUser.getNickname(), msg, CHAT_TYPE_SELFMSG);
				}
			} catch (UnsupportedEncodingException e) {}
		}
		
		return true;
	}
	
}
