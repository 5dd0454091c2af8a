/*
 * Connects the native game code to a Parse backend for user progress, life requests, leaderboard
 * bests and a profile image. Identity values (FBID, name, email) sit in static fields that the
 * activity sets; queries against the USERFB_PROGRESS class use FBID as the key. Static entry
 * points called from native code reach the singleton, which must already exist through
 * getSharedInstance, and _appActivity must be set before any callback fires. Each backend call
 * runs in the background, and its result returns to native code through a `native` on* method
 * posted to the GL thread, with 1 for success and 0 for failure. Progress sync runs in a fixed
 * order: a row lookup, then stage and star merging, then a chain of level merges.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Singleton that holds session identity and runs every backend call; the `native` methods are
 * implemented outside Java and supply or receive serialized game data.
 */
public class ParseHandler {
	
	
	/**
	 * Created lazily by getSharedInstance; the static entry points such as updateDataOnParse and
	 * sendLifeRequest dereference it directly, so getSharedInstance must have run before native
	 * code calls them.
	 */
	private static ParseHandler sharedInstance = null;
	
	
	/**
	 * Identity is static, so every reference to ParseHandler sees the same values; FBID is both
	 * the lookup key for this user's row and the id written into other users' request lists.
	 */
	private static String DeviceID = null;
	private static String FBID = null;
	private static String FullName = null;
	private static String Email = null;
	/**
	 * Stored as an int flag; this class only sets and returns it, and never reads it for its own
	 * decisions.
	 */
	private static int doesUserExist = 0;
	/**
	 * The save* methods push server-merged strings back into native storage, and the get* methods
	 * return the local serialized progress that is uploaded or sent for merging.
	 */
	public static native void saveUserStars(String data);
	public static native void saveStageData(String data);
	public static native void saveSingleLevelData(String data,int lnum);
	public static native String getStarsString();
	public static native String getStageString();
	public static native String getLevelString();
	public static native String getSingleLevelString(int level);
	public static native void onImageDownloaed(String path);
	/**
	 * Result callbacks into native code; each one is invoked through runOnGLThread, with success
	 * passed as 1 or 0 and empty strings when there is no data.
	 */
	public static native void onRequestSent(int success);
	public static native void onRequestListAchieved(String fids,String names);
	public static native void onRequestAccepted(int success);
	public static native void onAcceptedLivesAchieved(String fids,String names);
	public static native void onLivesUsed(int success);
	public static native void onStageResultsAchieved(int success,String fbid,String name,String wpm);
	public static native void onLevelResultsAchieved(int success,String fbid,String name,String wpm);
	
	
	
	
	/**
	 * Used to hop threads (runOnUiThread, runOnGLThread), to check isUserLoggedIn, and as the
	 * Context for the image directory; it stays null until setAppActivity is called.
	 */
	AppActivity _appActivity = null;
	
	/**
	 * Scratch buffers for the comma-joined lists built by getLifeRequestsForUser and
	 * getAcceptedLivesForUser; each method resets them before building.
	 */
	String fids="";
	String fnames="";
	/**
	 * Protected so that instances normally come from getSharedInstance.
	 */
	protected ParseHandler() 
	{
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static ParseHandler getSharedInstance(){
		if(ParseHandler.sharedInstance == null)
		{
			ParseHandler.sharedInstance = new ParseHandler();
		}
		return ParseHandler.sharedInstance;
	}
	
	
	public void setAppActivity(AppActivity _appactivity)
	{
		this._appActivity = _appactivity;
	}
	
	public void setDeviceID(String _deviceID)
	{
		DeviceID = _deviceID;
	}
	public void setEmail(String email)
	{
		// Email is static, so this writes the shared field, the same as the other setters.
		this.Email = email;
	}
	public void setFBID(String _FBID)
	{
		FBID = _FBID;
	}
	
	public void setUserExist(int _doesUserExist)
	{
		doesUserExist = _doesUserExist;
	}
	
	public void setFullName(String _FullName)
	{
		FullName = _FullName;
	}
	
	public String getDeviceID()
	{
		return DeviceID;
	}
	public String getFBID()
	{
		return FBID;
	}
	
	public String getFullName()
	{
		return FullName;
	}
	
	public int getUserExist()
	{
		return doesUserExist;
	}
	
	/**
	 * Decides between merging and first upload: if a USERFB_PROGRESS row with this FBID exists,
	 * syncUserData runs; otherwise uploadNewData creates one. A null result list is treated like
	 * an empty one.
	 */
	public void userLogginToFacebook()
	{
		ParseQuery<ParseObject> obQuery = ParseQuery.getQuery("USERFB_PROGRESS");
		obQuery.whereEqualTo("USER_FBID", this.FBID);
		obQuery.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				// If the query fails, no branch runs, so neither a sync nor an upload happens for
				// this attempt.
				if(e==null)
				{
					if(objects!=null)
					{
						if(objects.size()>0)
						{
							//DO SYNC
							ParseHandler.this._appActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {

									syncUserData();
								}
							});
						}
						else
						{
							ParseHandler.this._appActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									uploadNewData();
								}
							});
						}
					}
					else
					{
						ParseHandler.this._appActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								uploadNewData();
							}
						});
					}
					
				}
			}
		});
		
	}
	
	/**
	 * Creates a new row every time it is called and does not check for an existing one; callers
	 * query by FBID first so that a user gets only one row. The save has no callback, so a failed
	 * upload is not reported.
	 */
	public void uploadNewData()
	{
		ParseObject pObject = ParseObject.create("USERFB_PROGRESS");
		pObject.put("USER_FBID", this.FBID);
		pObject.put("USER_NAME", this.FullName);
		pObject.put("USER_EMAIL", this.Email);
		pObject.put("USER_STARS", getStarsString());
		pObject.put("USER_STAGES", getStageString());
		pObject.put("USER_LEVELS", getLevelString());
		//Save in background
		pObject.saveInBackground();
	}
	
	/**
	 * Static entry for native code; it relies on sharedInstance having been created already.
	 */
	public static void updateDataOnParse()
	{
		sharedInstance.updateDataOnParseAndSync();
	}
	
	/**
	 * Same lookup-then-sync-or-upload decision as userLogginToFacebook, but it runs only when the
	 * activity reports a logged-in user and FBID is non-empty.
	 */
	public void updateDataOnParseAndSync()
	{
		if(this._appActivity.isUserLoggedIn())
		{

			Log.d("FBID",FBID);
			// signoutFacebook sets FBID to "", so after sign-out this check skips the query
			// entirely.
			if(FBID.length()>0)
			{
				ParseQuery<ParseObject> query = ParseQuery.getQuery("USERFB_PROGRESS");
				query.whereEqualTo("USER_FBID", FBID);
				query.findInBackground(new FindCallback<ParseObject>() {
					
					@Override
					public void done(List<ParseObject> objects, ParseException e) {
						if(e==null)
						{
							if(objects!=null)
							{
								if(objects.size()>0)
								{
									ParseHandler.this._appActivity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											syncUserData();
										}
									});
								}
								else
								{
									ParseHandler.this._appActivity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											uploadNewData();
										}
									});
								}
							}
							else
							{
								ParseHandler.this._appActivity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										uploadNewData();
									}
								});
							}
							
						}
					}
				});
			}
		}
		else
		{
			Log.d("USER", "USER NOT LOGGED IN");
		}
		
		
	}
	
	/**
	 * Sends the local stage and star strings with the FBID to the SyncUserStages cloud function,
	 * and stores the returned "stage" and "stars" values natively. Only on a successful, non-null
	 * result does it go on to the level chain, so a failure here also leaves the levels unsynced.
	 */
	public void syncUserData()
	{
		Log.d("DATA SYNC", "Startin Sync");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("fbid", FBID);
		params.put("stage", getStageString());
		params.put("stars", getStarsString());
		ParseCloud.callFunctionInBackground("SyncUserStages", params, new FunctionCallback<HashMap<String, String>>() {
			@Override
			public void done(HashMap<String, String> result, ParseException e) {
				if (e == null) {
					if(result!=null)
					{
						saveStageData(result.get("stage"));
						saveUserStars(result.get("stars"));
						// Levels are merged only after stages and stars have been saved, starting
						// from level 0.
						syncLevelData(0);
					}
					else
					{
						Log.d("PARSE CLOUD RESULT", "NULL RESPONSE");
					}
				} else {
					// Something went wrong.
					Log.d("PARSE CLOUD RESULT", "error occured");
				}
			}	
		});
	}
	
	
	
	
	/**
	 * Syncs one level, then calls itself for the next one from inside the completion callback, so
	 * levels go strictly one after another. Starting at 0, the chain runs levels 0 through 6:
	 * after level 6, nextLevel is 7, the check fails and the chain ends. An error or null result
	 * at level k stops the chain, and levels after k are not synced.
	 */
	public void syncLevelData(final int levelNumber)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("fbid", FBID);
		params.put("level", getSingleLevelString(levelNumber));
		// The number is sent with the local level string so that the cloud function knows which
		// level it is merging; the callback saves the result under this same levelNumber.
		params.put("levelNumber",levelNumber);
		ParseCloud.callFunctionInBackground("SyncUserLevels", params, new FunctionCallback<HashMap<String, String>>() {
			@Override
			public void done(HashMap<String, String> result, ParseException e) {
				if (e == null) {
					if(result!=null)
					{
						saveSingleLevelData(result.get("level"),levelNumber);
						Log.d("Level syncd","Level No. "+Integer.toString(levelNumber));
						int nextLevel = levelNumber + 1;
						if(nextLevel<7)
						{
							syncLevelData(nextLevel);	
						}
					}
					else
					{
						Log.d("PARSE CLOUD RESULT", "NULL RESPONSE");
					}
				} else {
					// Something went wrong.
					Log.d("PARSE CLOUD RESULT", "error occured");
				}
			}	
		});
	}

	
	
	/**
	 * Resets the identity to empty strings rather than null, which the FBID length check in
	 * updateDataOnParseAndSync depends on; DeviceID and doesUserExist are left as they are.
	 */
	public void signoutFacebook()
	{
		this.FBID = "";
		this.FullName = "";
		this.Email = "";
	}
	
	public void printStrings()
	{
	}
	
	
	/**
	 * Native code passes recipient ids joined by commas, for example "a,b", which becomes the list
	 * [a, b] for the query.
	 */
	static void sendLifeRequest(String fids)
	{
		List<String> fbids = Arrays.asList(fids.split(","));
		sharedInstance.sendLifeRequestFromMe(fbids);
	}
	
	/**
	 * Adds this user's FBID and name to each recipient's USER_REQUEST_IDS and USER_REQUEST_NAMES
	 * lists, saves all recipient rows, then reports onRequestSent(1). The call reports 0 if the
	 * query fails, if no recipient rows match, or if the save fails.
	 */
	public void sendLifeRequestFromMe(List<String> fbids)
	{
		ParseQuery<ParseObject> query = ParseQuery.getQuery("USERFB_PROGRESS");
		query.whereContainedIn("USER_FBID", fbids);
		query.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if(e==null)
				{
					
					if(objects.size()>0)
					{
						for(int i=0;i<objects.size();i++)
						{
							ParseObject obj = objects.get(i);
							List<String> ids = obj.getList("USER_REQUEST_IDS");
							// The duplicate check looks only at ids; the name is appended only
							// when the id is, so the two lists keep matching indexes.
							if((ids==null)||(!ids.contains(ParseHandler.FBID)))
							{
								obj.add("USER_REQUEST_IDS", ParseHandler.FBID);
								obj.add("USER_REQUEST_NAMES", ParseHandler.FullName);
							}
							
						}
						// Every fetched row is saved, including rows that already listed this user
						// and were left unchanged.
						ParseObject.saveAllInBackground(objects, new SaveCallback() {
							
							@Override
							public void done(ParseException e) {
								if(e==null)
								{
									// The result is delivered on the GL thread so that native code
									// receives it there and not on the Parse callback thread.
									ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
										@Override
										public void run() {
											onRequestSent(1);
											
										}
									});
								}
								else
								{
									ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
										@Override
										public void run() {
											onRequestSent(0);
											
										}
									});
								}
							}
						});
					}
					else
					{
						ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								onRequestSent(0);
								
							}
						});
					}
				}
				else
				{
					ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							onRequestSent(0);
							
						}
					});
				}
			}
		});
	}
	
	/**
	 * Static entry for native code; it reads the current user's incoming life requests.
	 */
	static void getLifeRequests()
	{
		sharedInstance.getLifeRequestsForUser();
	}
	
	/**
	 * Reads the first row matching FBID and joins its USER_REQUEST_IDS and USER_REQUEST_NAMES
	 * lists into two comma-separated strings; for example, ids [a, b] and names [A, B] give "a,b"
	 * and "A,B". A missing row, a missing or empty list, or a query error all report "" and "".
	 */
	public void getLifeRequestsForUser()
	{
		ParseQuery<ParseObject> query = ParseQuery.getQuery("USERFB_PROGRESS");
		query.whereEqualTo("USER_FBID", FBID);
		query.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if(e==null)
				{
					
					if(objects.size()>0)
					{
						ParseObject obj = objects.get(0);
						List<String> ids = obj.getList("USER_REQUEST_IDS");
						List<String> names = obj.getList("USER_REQUEST_NAMES");
						if((ids!=null)&&(names!=null))
						{
							if(ids.size()>0)
							{
								fids = "";
								fnames = "";
								// The loop stops at the shorter list, so ids and names of unequal
								// length are cut to pairs with a matching index.
								for(int i=0;(i<ids.size())&&(i<names.size());i++)
								{
									// A comma goes before every element except the first, so there
									// are no leading or trailing separators.
									if(i!=0)
									{
										fids = fids + ",";
										fnames = fnames + ",";
									}
									fids = fids + ids.get(i);
									fnames = fnames + names.get(i);
								}
								// Final copies are captured so that the Runnable passes exactly
								// these values, even if the fields are rebuilt by another query
								// before it runs.
								final String listIds = fids, listNames = fnames;
								ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
									
									@Override
									public void run() {
										onRequestListAchieved(listIds,listNames);
									}
								});
								
							}
							else
							{
								ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
									
									@Override
									public void run() {
										onRequestListAchieved("","");
									}
								});
							}
						}
						else
						{
							ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
								
								@Override
								public void run() {
									onRequestListAchieved("","");
								}
							});
						}
					}
					else
					{
						ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
							
							@Override
							public void run() {
								onRequestListAchieved("","");
							}
						});
					}
				}
				else
				{
					ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
						
						@Override
						public void run() {
							onRequestListAchieved("","");
						}
					});
				}
				
			}
		});
	}
	
	/**
	 * Native code passes the accepted requesters as comma-separated FBIDs, which are split into a
	 * list.
	 */
	static void acceptLifeRequest(String fids)
	{
		List<String> fbids = Arrays.asList(fids.split(","));
		sharedInstance.acceptLifeRequestForUser(fbids);
	}
	
	/**
	 * Runs in two phases. First it adds this user to each requester's ACCEPTED_REQUEST_IDS and
	 * ACCEPTED_REQUEST_NAMES and saves those rows. Then it reloads this user's own row and removes
	 * the accepted ids from its request lists. onRequestAccepted(1) is sent only when both saves
	 * succeed, and the numbered log tags show which step failed.
	 */
	public void acceptLifeRequestForUser(final List<String> fbids)
	{
		ParseQuery<ParseObject> query = ParseQuery.getQuery("USERFB_PROGRESS");
		query.whereContainedIn("USER_FBID", fbids);
		query.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if(e==null)
				{
					for(int i=0;i<objects.size();i++)
					{
						ParseObject obj = objects.get(i);
						List<String> ids = obj.getList("ACCEPTED_REQUEST_IDS");
						if((ids==null)||(!ids.contains(ParseHandler.FBID)))
						{
							obj.add("ACCEPTED_REQUEST_IDS", ParseHandler.FBID);
							obj.add("ACCEPTED_REQUEST_NAMES", ParseHandler.FullName);
						}
					}
					
					
					// The second phase starts only after the requester rows are saved; if that
					// save fails, this user's own request list is left unchanged.
					ParseObject.saveAllInBackground(objects, new SaveCallback() {
						
						@Override
						public void done(ParseException e) {
							if(e==null)
							{
								ParseQuery<ParseObject> query = ParseQuery.getQuery("USERFB_PROGRESS");
								query.whereEqualTo("USER_FBID", FBID);
								query.findInBackground(new FindCallback<ParseObject>() {
									
									@Override
									public void done(List<ParseObject> objects, ParseException e) {
										if(e==null)
										{
											
											if(objects.size()>0)
											{
												ParseObject obj = objects.get(0);
												List<String> ids = obj.getList("USER_REQUEST_IDS");
												List<String> names = obj.getList("USER_REQUEST_NAMES");
												
												// Each accepted id is matched against the request
												// list, and the entry at the matching index is
												// removed from both ids and names, so the parallel
												// lists stay aligned.
												for(int i=0;i<fbids.size();i++)
												{
													for(int j=0;j<ids.size();j++)
														{
															if(ids.get(j).equals(fbids.get(i)))
															{
																ids.remove(j);
																names.remove(j);
															}
														}
												}
												// The edited lists replace the stored fields as a
												// whole instead of being patched item by item.
												obj.put("USER_REQUEST_IDS", ids);
												obj.put("USER_REQUEST_NAMES", names);
												obj.saveInBackground(new SaveCallback() {
													
													@Override
													public void done(ParseException e) {
														// This tag is logged on every completion, whether
														// the save succeeded or not.
														Log.d("REQUEST LIST","REQUEST 0");
														if(e==null)
														{
															ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
																@Override
																public void run() {
																	onRequestAccepted(1);
																	
																}
															});
														}
														else
														{
															Log.d("REQUEST LIST","REQUEST 1");
															ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
																@Override
																public void run() {
																	onRequestAccepted(0);
																	
																}
															});
														}
													}
												});
												
											}
											else
											{
												Log.d("REQUEST LIST","REQUEST 2");
												ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
													@Override
													public void run() {
														onRequestAccepted(0);
														
													}
												});
											}
										}
										else
										{
											Log.d("REQUEST LIST","REQUEST 3");
											ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
												@Override
												public void run() {
													onRequestAccepted(0);
												}
											});
										}
										
									}
								});
							}
							else
							{
								Log.d("REQUEST LIST","REQUEST 4");
								ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
									@Override
									public void run() {
										onRequestAccepted(0);
										
									}
								});
							}
						}
					});
					
					
				}
				else
				{
					Log.d("REQUEST LIST","REQUEST 5");
					ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							onRequestAccepted(0);
							
						}
					});
				}
			}
		});
	}

	/**
	 * Static entry for native code; it reads the lives that other users have given to this user.
	 */
	static void getAcceptedLives()
	{
		sharedInstance.getAcceptedLivesForUser();
	}
	
	/**
	 * Same read-and-join logic as getLifeRequestsForUser, but over ACCEPTED_REQUEST_IDS and
	 * ACCEPTED_REQUEST_NAMES, reported through onAcceptedLivesAchieved. It reuses the same fids
	 * and fnames buffers.
	 */
	public void getAcceptedLivesForUser()
	{
		ParseQuery<ParseObject> query = ParseQuery.getQuery("USERFB_PROGRESS");
		query.whereEqualTo("USER_FBID", FBID);
		query.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if(e==null)
				{
					
					if(objects.size()>0)
					{
						ParseObject obj = objects.get(0);
						List<String> ids = obj.getList("ACCEPTED_REQUEST_IDS");
						List<String> names = obj.getList("ACCEPTED_REQUEST_NAMES");
						if((ids!=null)&&(names!=null))
						{
							if(ids.size()>0)
							{
								fids = "";
								fnames = "";
								for(int i=0;(i<ids.size())&&(i<names.size());i++)
								{
									if(i!=0)
									{
										fids = fids + ",";
										fnames = fnames + ",";
									}
									fids = fids + ids.get(i);
									fnames = fnames + names.get(i);
								}
								final String listIds = fids, listNames = fnames;
								ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
									
									@Override
									public void run() {
										onAcceptedLivesAchieved(listIds,listNames);
									}
								});
							}
							else
							{
								ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
									
									@Override
									public void run() {
										onAcceptedLivesAchieved("","");
									}
								});
							}
						}
						else
						{
							ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
								
								@Override
								public void run() {
									onAcceptedLivesAchieved("","");
								}
							});
						}
					}
					else
					{
						ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
							
							@Override
							public void run() {
								onAcceptedLivesAchieved("","");
							}
						});
					}
				}
				else
				{
					ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
						
						@Override
						public void run() {
							onAcceptedLivesAchieved("","");
						}
					});
				}
				
			}
		});
	}
	
	/**
	 * Native code passes the givers whose lives were used, as comma-separated FBIDs.
	 */
	static void userUsedLives(String fids)
	{
		List<String> fbids = Arrays.asList(fids.split(","));
		sharedInstance.userUsedLiveForUser(fbids);
	}
	
	/**
	 * Removes the used givers from this user's accepted lists and saves the row, reporting
	 * onLivesUsed(1) on success. It reports 0 when no row matches, when the query fails or when
	 * the save fails.
	 */
	public void userUsedLiveForUser(final List<String> fbids)
	{
		ParseQuery<ParseObject> query = ParseQuery.getQuery("USERFB_PROGRESS");
		query.whereEqualTo("USER_FBID", FBID);
		query.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if(e==null)
				{
					
					if(objects.size()>0)
					{
						ParseObject obj = objects.get(0);
						List<String> ids = obj.getList("ACCEPTED_REQUEST_IDS");
						List<String> names = obj.getList("ACCEPTED_REQUEST_NAMES");
						
						// Removal is by matching index in both lists, which keeps the ids and the
						// names paired.
						for(int i=0;i<fbids.size();i++)
						{
							for(int j=0;j<ids.size();j++)
								{
									if(ids.get(j).equals(fbids.get(i)))
									{
										ids.remove(j);
										names.remove(j);
									}
								}
						}
						obj.put("ACCEPTED_REQUEST_IDS", ids);
						obj.put("ACCEPTED_REQUEST_NAMES", names);
						obj.saveInBackground(new SaveCallback() {
							
							@Override
							public void done(ParseException e) {
								if(e==null)
								{
									ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
										
										@Override
										public void run() {
											onLivesUsed(1);
										}
									});
								}
								else
								{
									ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
										
										@Override
										public void run() {
											onLivesUsed(0);
										}
									});
								}
								
							}
						});
						
					}
					else
					{
						ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
							
							@Override
							public void run() {
								onLivesUsed(0);
							}
						});
					}
				}
				else
				{
					ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
						
						@Override
						public void run() {
							onLivesUsed(0);
						}
					});
				}
			}
		});
		
	}
	
	
	
	/**
	 * Static entry for native code; it asks the backend for the best result of one stage.
	 */
	static void getStageResults(int stage)
	{
		sharedInstance.getBestStageResults(stage);
	}
	
	
	/**
	 * Calls the GetResultsForStage cloud function with the stage number and passes the returned
	 * fbid, name and wpm to native code. An error or a null result sends success 0 with three
	 * empty strings.
	 */
	public void getBestStageResults(int stage)
	{
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("stage", stage);
		Log.d("Results","Querying Stage Results");
		ParseCloud.callFunctionInBackground("GetResultsForStage", params, new FunctionCallback<HashMap<String, Object>>() {
			@Override
			public void done(HashMap<String, Object> result, ParseException e) {
				if (e == null) {

					if(result!=null)
					{
						Log.d("Results","Got Stage Results");
						// wpm may come back as any numeric type; going through toString and
						// Double.valueOf makes it uniform, so an integer 42 reaches native code as
						// "42.0".
						final Double wpm = Double.valueOf(result.get("wpm").toString());
						ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								// fbid and name are cast straight to String from the result map,
								// and wpm is passed in its Double text form.
								onStageResultsAchieved(1, (String)result.get("fbid"),(String)result.get("name"),String.valueOf(wpm));
							}
						});
						Log.d("Results","Stage Results Sent");
					}
					else
					{
						ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								onStageResultsAchieved(0, "","","");
							}
						});
					}
				} else {
					// Something went wrong.
					ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							onStageResultsAchieved(0, "","","");
						}
					});
				}
			}	
		});
	}
	
	
	/**
	 * Native code passes the stage and level as text, which is parsed into ints, so "3" and "12"
	 * become 3 and 12.
	 */
	static void getLevelResults(String stage,String level)
	{
		sharedInstance.getBestLevelResults(Integer.parseInt(stage),Integer.parseInt(level));
	}
	
	
	/**
	 * Level counterpart of getBestStageResults: it calls GetResultsForLevel with both numbers and
	 * reports through onLevelResultsAchieved in the same way.
	 */
	public void getBestLevelResults(int stage,int level)
	{
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("stage", stage);
		params.put("level", level);
		Log.d("Results","Querying level Results");
		ParseCloud.callFunctionInBackground("GetResultsForLevel", params, new FunctionCallback<HashMap<String, Object>>() {
			@Override
			public void done(HashMap<String, Object> result, ParseException e) {
				if (e == null) {

					if(result!=null)
					{
						Log.d("Results","Level Results got");
						final Double wpm = Double.valueOf(result.get("wpm").toString());
						ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								onLevelResultsAchieved(1, (String)result.get("fbid"),(String)result.get("name"),String.valueOf(wpm));
							}
						});
						Log.d("Results","Level Results Sent");
					}
					else
					{
						ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								onLevelResultsAchieved(0, "","","");
							}
						});
					}
				} else {
					// Something went wrong.
					ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							onLevelResultsAchieved(0, "","","");
						}
					});
				}
			}	
		});
	}
	
	//Misc
	public static void downloadImage(String url)
	{
		Log.d("IMAGE DOWNLOAD","Pohanch Gea");
		// Static entry for native code, which starts an asynchronous download of the given URL
		// through the singleton.
		sharedInstance.downloadImageAsyc(url);
	}

	
	/**
	 * Each call starts a new task; all tasks write to the same profile.png, so the one that
	 * finishes last decides the stored image.
	 */
	void downloadImageAsyc(String url)
	{
		new ImageDownloader().execute(url);
	}
	
	
	/**
	 * Raw AsyncTask: doInBackground fetches and decodes the image off the main thread, then
	 * onPostExecute, which runs on the UI thread, writes the file and notifies native code on the
	 * GL thread.
	 */
	private class ImageDownloader extends AsyncTask
	{

		
		@Override
		protected Object doInBackground(Object... parameters) {
			return downloadBitmap((String)parameters[0]);
		}
		
		@Override
	    protected void onPreExecute() {
	        Log.i("Async-Example", "onPreExecute Called");

	    }
		
		 /**
		  * Returns the decoded bitmap, or null for a non-200 status, a missing entity or any
		  * exception while fetching. decodeStream itself can also yield null for data that is not
		  * an image.
		  */
		 private Bitmap downloadBitmap(String url) {
		        // initilize the default HTTP client object
		        final DefaultHttpClient client = new DefaultHttpClient();

		        //forming a HttoGet request 
		        final HttpGet getRequest = new HttpGet(url);
		        try {

		            HttpResponse response = client.execute(getRequest);

		            //check 200 OK for success
		            final int statusCode = response.getStatusLine().getStatusCode();

		            // Only 200 OK is accepted; any other status, including redirects the client
		            // did not follow, gives null.
		            if (statusCode != HttpStatus.SC_OK) {
		                Log.w("ImageDownloader", "Error " + statusCode + 
		                        " while retrieving bitmap from " + url);
		                return null;

		            }

		            final HttpEntity entity = response.getEntity();
		            if (entity != null) {
		                InputStream inputStream = null; 
		                try {
		                    // getting contents from the stream 
		                    inputStream = entity.getContent();

		                    // decoding stream data back into image Bitmap that android understands
		                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

		                    return bitmap;
		                } finally {
		                    if (inputStream != null) {
		                        inputStream.close(); 
		                    }
		                    entity.consumeContent();
		                }
		            }
		        } catch (Exception e) {
		            // You Could provide a more explicit error message for IOException
		            getRequest.abort();
		            Log.e("ImageDownloader", "Something went wrong while" +
		                    " retrieving bitmap from " + url + e.toString());
		        }

		        return null;
		 }

		
		 @Override
		  protected void onPostExecute(Object result) {
		        Log.i("Async-Example", "onPostExecute Called");
		        Bitmap bitmapImage = (Bitmap) result;
		        // getDir returns the app-private "imageDir" directory and creates it if it does
		        // not exist yet.
		        File directory = new ContextWrapper(_appActivity).getDir("imageDir", Context.MODE_PRIVATE);
		        File mypath = new File(directory,"profile.png");

		        FileOutputStream fos = null;
		        try {           

		            // Opens profile.png for writing, replacing any earlier image; the bitmap is
		            // then written as PNG at quality 100, which PNG ignores because it is
		            // lossless.
		            fos = new FileOutputStream(mypath);

		       // Use the compress method on the BitMap object to write image to the OutputStream
		            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
		            fos.close();
		            
		            // The absolute path is sent to native code only after the file has been fully
		            // written and closed.
		            final String path = mypath.getAbsolutePath();
		            ParseHandler.this._appActivity.runOnGLThread(new Runnable() {
		                @Override
		                public void run() {
		                    onImageDownloaed(path);
		                }
		            });
		            
		        } catch (Exception e) {
		            // A failed download gives a null bitmap, so the compress call throws and
		            // control lands here; native code then gets no onImageDownloaed call for that
		            // attempt.
		            e.printStackTrace();
		            if (fos != null) {
		                try { fos.close(); } catch (java.io.IOException closing) { }
		            }
		        }
		  }

	}
	
	/**
	 * Further native entry points for best-result strings and powerup data; each takes or returns
	 * serialized text in the same way as the methods declared at the top.
	 */
	public static native String getBestStages(String data);
	public static native String getBestLevels(String data);
	public static native String getBestStars(String data);
	public static native String getBestPowerups(String data);
	public static native String getPowerupString();
	public static native void saveLevelData(String data);
	public static native void savePowerupData(String data);
	
	
	

}
