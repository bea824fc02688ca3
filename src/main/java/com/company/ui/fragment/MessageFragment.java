/*
 * Runs a chat screen over a Socket.IO connection: the user types text with inline emoticon
 * pictures or picks and uploads a photo, and each message is drawn as an inflated bubble, with a
 * separator line when the day changes. onStart creates the handler, checks the user's admission
 * state every 100 ms to swap between the chat and a waiting view, and connects the socket; onStop
 * cancels that polling and disconnects. After connecting, the client authenticates, joins the room
 * index returned in the auth ack, loads stored messages from the local database and listens for
 * incoming chat and join events. Outgoing text is emitted by sendMessage, shown at once, and
 * replaced by a failure bubble if the ack is not OK. MessageService is stopped in onResume and
 * started again in onPause and onDestroy.
 */
package com.company.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.company.MessageService;
import com.company.R;
import com.company.ui.ImagePickerActivity;
import com.company.ui.ImageViewActivity;
import com.company.ui.MainActivity;
import com.company.util.ChatItem;
import com.company.util.DBManager;
import com.company.util.User;
import com.company.util.Util;
import com.company.util.VolleyQueue;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.JSONCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.SocketIORequest;
import com.koushikdutta.async.http.socketio.StringCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends Fragment {
	/**
	 * Created in onStart and set to null in onStop; the connect callback reads it to learn whether
	 * the page stopped before the socket finished connecting.
	 */
	private Handler handler;
	/**
	 * Holds the most recently posted polling runnable, so onStop can remove the one still pending.
	 */
	private Runnable scheduledJob;
	private ViewGroup root;
	private ScrollView sv_chat;
	private LinearLayout layout_admission;
	private ImageView im_admission;
	private EditText et_message;
	private ImageView im_plus;
	private ImageView im_emo_open;
	public LinearLayout layout_emo;
	private Button bt_send;
	private LinearLayout layout_chat;
	private DBManager dbm;
	private SocketIOClient sio_client;
	/**
	 * endDate is the day of the last separator appended at the bottom; startDate tracks the day
	 * used when items are inserted at a given position.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * Parallel to emoMres and emoString: the same index picks the female picture, the male picture
	 * and the text token. The loops use emoFres.length to index all three, so the other two must
	 * be at least as long.
	 */
	private int[] emoFres = new int[] {
		R.drawable.emo_f_0,
		R.drawable.emo_f_1,
		R.drawable.emo_f_2,
		R.drawable.emo_f_3,
		R.drawable.emo_f_4,
		R.drawable.emo_f_5,
	};
	private int[] emoMres = new int[] {
		R.drawable.emo_m_0,
		R.drawable.emo_m_1,
		R.drawable.emo_m_2,
		R.drawable.emo_m_3,
		R.drawable.emo_m_4,
		R.drawable.emo_m_5,
	};
	/**
	 * Token inserted into the text for each emoticon; it is what gets sent, while the ImageSpan
	 * only changes how it looks in the input box.
	 */
	private String[] emoString = new String[] {
		"/일반/",
		"/웃음/",
		"/울음/",
		"/샤웃/",
		"/반함/",
		"/화남/",
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		root = (ViewGroup) inflater.inflate(R.layout.fragment_message, null);
		dbm = new DBManager();

		sv_chat = (ScrollView) root.findViewById(R.id.sv_chat);
		layout_admission = (LinearLayout) root.findViewById(R.id.layout_admission);
		im_admission = (ImageView) root.findViewById(R.id.im_admission);
		et_message = (EditText) root.findViewById(R.id.et_message);
		im_plus = (ImageView) root.findViewById(R.id.im_plus);
		im_emo_open = (ImageView) root.findViewById(R.id.im_emo_open);
		layout_emo = (LinearLayout) root.findViewById(R.id.layout_emo);
		bt_send = (Button) root.findViewById(R.id.bt_send);
		layout_chat = (LinearLayout) root.findViewById(R.id.message_ll_chat);

		// The picker opens only while the socket is connected. The result callback is placed in a
		// static field of ImagePickerActivity before that activity starts, and the activity
		// reports back through it.
		im_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sio_client != null && sio_client.isConnected()) {
		            ImagePickerActivity.listener = new ImageChooserListener() {
						@Override
						public void onImageChosen(final ChosenImage chosenImage) {
							// Moves to the UI thread before registering the upload task with the
							// hosting activity's list.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
					            	final File imageFile = new File(chosenImage.getFilePathOriginal());
					            	((MainActivity)getActivity()).uploadTasks.add(
					            			Util.upload(imageFile.getPath(), imageFile.getName(), new Util.ImageUploadListener() {
												@Override
												public void onResponse(int statusCode, String response) {
													// An upload counts only when the HTTP status is 200
													// and the JSON body has "uploaded" true. The
													// returned filename then becomes a "[image:...]"
													// message, which addNewMessageOnScreen recognises by
													// that prefix and the closing bracket.
													if (statusCode == 200) {
														Log.v("upload", response);
														try {
															JSONObject json = new JSONObject(response);
															boolean uploaded = json.getBoolean("uploaded");
															if (uploaded) {
																String filename = json.getString("filename");
																sendMessage("[image:https://chat.example/member/" + filename + "]");
															} else {
																Util.Toast(getActivity(), "사진이 전송되지 않았습니다.");
															}			
														} catch (JSONException e) {
															Util.Toast(getActivity(), "사진이 전송되지 않았습니다.");
															e.printStackTrace();
														}
													} else {
														Util.Toast(getActivity(), "사진이 전송되지 않았습니다.");
													}
												}
					            			})
					            	);
								}
							});
						}
						@Override
						public void onError(String s) {
							Log.e("chatapp", s);
						}
					};
		            startActivity(new Intent(getActivity(), ImagePickerActivity.class));
				}
			}
		});
		// The panel toggle shows emoticon index 1 from the set matching the user's gender.
		im_emo_open.setImageResource(User.male ? R.drawable.emo_m_1 : R.drawable.emo_f_1);
		im_emo_open.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				layout_emo.setVisibility(layout_emo.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			}
		});
		
		// Two rows: the first holds one tappable picture per emoticon, the second holds the same
		// number of equal-width cells.
		LinearLayout layout_emo1 = new LinearLayout(getActivity());
		LinearLayout layout_emo2 = new LinearLayout(getActivity());
		
		layout_emo.addView(layout_emo1);
		layout_emo.addView(layout_emo2);

		int i;
		for (i=0; i<emoFres.length; i++) {
			ImageView im_emo = new ImageView(getActivity());
			LinearLayout.LayoutParams im_emo_lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Weight 1 on every cell splits the row width evenly, here six ways.
			im_emo_lp.weight = 1;
			im_emo.setLayoutParams(im_emo_lp);
			// Sets 8 dp of padding above and below, converted to pixels; at density 2.0 that is 16
			// px.
			im_emo.setPadding(0, (int) dp2px(8), 0, (int) dp2px(8));
			im_emo.setImageResource(User.male ? emoMres[i] : emoFres[i]);
			final int index = i;
			im_emo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// emo click
					int st_index = et_message.getSelectionStart();
					// Inserts the token at the cursor, reads the new cursor position as the end,
					// and spans that range with the picture. With the cursor at 3 and a
					// four-character token, the text fills 3..7, the cursor moves to 7, and the
					// ImageSpan covers 3 to 7.
					et_message.getText().insert(st_index, emoString[index]);
					int et_index = et_message.getSelectionEnd();
					Spannable span = et_message.getText();
					Bitmap bm = BitmapFactory.decodeResource(getResources(), User.male ? emoMres[index] : emoFres[index]);
					span.setSpan(new ImageSpan(bm), st_index, et_index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			});
			layout_emo1.addView(im_emo);
		}

		for (i=0; i<emoFres.length; i++) {
			ImageView im_emo = new ImageView(getActivity());
			LinearLayout.LayoutParams im_emo_lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			im_emo_lp.weight = 1;
			im_emo.setLayoutParams(im_emo_lp);
			im_emo.setPadding(0, (int) dp2px(8), 0, (int) dp2px(8));
			// Only the last cell gets the erase picture; resource 0 leaves the other cells without
			// a drawable.
			im_emo.setImageResource(i == emoFres.length-1 ? R.drawable.emo_erase : 0);
			layout_emo2.addView(im_emo);
		}

		bt_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends only when the socket is connected and the trimmed text is non-empty; the
				// trimmed text is what goes out.
				if (sio_client != null && sio_client.isConnected() && et_message != null && et_message.getText().toString().trim().length() > 0) {
					sendMessage(et_message.getText().toString().trim());
				} else {
					Log.v("SendButton", "not connected");
				}
			}
		});

		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// stop MessageService
		Intent i = new Intent(getActivity(), MessageService.class);
		// While the fragment is resumed, the background service is stopped; the pause and destroy
		// callbacks start it again.
		getActivity().stopService(i);
	}
	@Override
	public void onPause() {
		super.onPause();
		// start MessageService
		Intent i = new Intent(getActivity(), MessageService.class);
		getActivity().startService(i);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// start MessageService
		Intent i = new Intent(getActivity(), MessageService.class);
		getActivity().startService(i);		
	}

	private void sendMessage(final String msg) {
		getActivity().runOnUiThread(new Runnable() {
			// The counter belongs to this one Runnable instance, and retries repost `this`, so
			// every attempt shares the same count.
			private int tries = 0;
			@Override
			public void run() {
				// Does nothing once the fragment is detached, because every later step needs the
				// activity.
				if (getActivity() == null) return;
				if (sio_client == null && tries++ < 15) { // wait up to 7.5 s for the socket, the UI thread kept free
					new Handler().postDelayed(this, 500);
					return;
				}
				// Reached after the counter hits 15 with no client: runs at tries 0 to 14 repost,
				// and the next run gives up with a toast.
				if (sio_client == null) {
					Util.Toast(getActivity(), "사진 업로드에 실패하였습니다.");
				} else {
					try {
						// The payload is a one-element array holding {"message": msg}.
						JSONArray jsonArray = new JSONArray();
						JSONObject msgObj = new JSONObject();
						msgObj.put("message", msg);
						jsonArray.put(msgObj);
	    				// The ack arrives later. The bubble and the input clearing below happen
	    				// immediately after the emit, without waiting for it.
	    				sio_client.emit("user:chat", jsonArray, new Acknowledge() {
	    					@Override
	    					public void acknowledge(final JSONArray jsonArray) {
	    						// the ack comes on the socket's thread; the chat views belong to the UI thread
	    						getActivity().runOnUiThread(new Runnable() { @Override public void run() {
	            				Log.v("Emit/Ack", jsonArray.toString());
	            				try {
	            					// Any ack other than a first object with status "OK",
	            					// including an empty array or a missing status, counts as a
	            					// failure.
	            					if (jsonArray.length() > 0 && jsonArray.getJSONObject(0).has("status")) {
			            				if (jsonArray.getJSONObject(0).getString("status").equals("OK")) {
			            					Log.v("Emit/Ack", "success");
			            				} else {
			        	    				// Removes whatever view is last in the chat list when
			        	    				// the ack arrives, then appends the same text with a
			        	    				// failure prefix.
			        	    				if (layout_chat.getChildCount() > 0)
			        	    					layout_chat.removeViewAt(layout_chat.getChildCount()-1);
			        	    				addNewMessageOnScreen("right", "(전송실패) " + msg);
			            				}
	            					} else {
		    	    					if (layout_chat.getChildCount() > 0)
		    	    						layout_chat.removeViewAt(layout_chat.getChildCount()-1);
		    	    					addNewMessageOnScreen("right", "(전송실패) " + msg);
	            					}
	    						} catch (JSONException e) {
	    							e.printStackTrace();
	    						}
	    						}});
	    					}
	    				});
	    				// Shown right after the emit, so this is the view the failure branch
	    				// expects to be last.
	    				addNewMessageOnScreen("right", msg);
						if (et_message != null && et_message.getText().length() > 0)
							et_message.setText("");
				    } catch (JSONException e) {
				    	e.printStackTrace();
				    } catch (Exception e) {
				    	e.printStackTrace();
				    }
				}
			}
		});
	}

	/**
	 * Position -1 means append at the bottom.
	 */
	private void addNewMessageOnScreen(String side, ChatItem chatItem) {
		addNewMessageOnScreen(side, chatItem, null, -1);
	}
	
	/**
	 * Without a ChatItem the message is stamped with the current time and can only be drawn on the
	 * right side, because the left side reads the nick and sex from the item.
	 */
	private void addNewMessageOnScreen(String side, String msg) {
		addNewMessageOnScreen(side, null, msg, -1);
	}

	/**
	 * Builds one bubble and places it. Position -1 appends it, adding a day separator first when
	 * its day differs from endDate; any other position inserts it at that index and may put a
	 * separator at the top.
	 */
	private void addNewMessageOnScreen(final String side, final ChatItem chatItem, final String msg, final int position) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        String msgStr;
		        Date thisDate;
		        // A non-null chatItem takes precedence over msg; when chatItem is null, msg must
		        // not be null or startsWith throws.
		        if (chatItem != null) {
		        	msgStr = chatItem.getMessage();
		        	thisDate = chatItem.getDate();
		        } else {
		        	msgStr = msg;
		        	thisDate = new Date();
		        }
		        View view;
		        if (msgStr.startsWith("[image:") && msgStr.endsWith("]")) {
		        	// image
		        	String imgUrlStr = msgStr.substring(7, msgStr.length()-1);		        	
		        	if (side.equals("left")) {
						view = getActivity().getLayoutInflater().inflate(R.layout.chat_left_image, null);
						
				        TextView tvName = (TextView) view.findViewById(R.id.chat_tv_name);
				        tvName.setText(chatItem.getNick());
				       	ImageView ivProfile = (ImageView) view.findViewById(R.id.chat_iv_profile);
				       	// Sex "M" gives the male icon; any other value gives the female icon.
				       	if (chatItem.getSex().equals("M")) {
				       		ivProfile.setImageResource(R.drawable.ic_male);
				       	} else {
				       		ivProfile.setImageResource(R.drawable.ic_female);
				       	}

		        	} else {
						view = getActivity().getLayoutInflater().inflate(R.layout.chat_right_image, null);
		        	}
					ImageView ivImage = (ImageView) view.findViewById(R.id.chat_iv_image);
					// The picture loads asynchronously into the view; tapping it opens the full
					// viewer with the URL in the "imgUrl" extra.
					VolleyQueue.getUserImage(getActivity(), ivImage, imgUrlStr);	
					ivImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), ImageViewActivity.class);
							intent.putExtra("imgUrl", imgUrlStr);
							startActivity(intent);
						}
					});
		        } else {
		        	// text message
			        if (side.equals("left")) {
						view = getActivity().getLayoutInflater().inflate(R.layout.chat_left, null);
		    
				        TextView tvName = (TextView) view.findViewById(R.id.chat_tv_name);
				        tvName.setText(chatItem.getNick());
				        ImageView ivProfile = (ImageView) view.findViewById(R.id.chat_iv_profile);
				        if (chatItem.getSex().equals("M")) {
				       		ivProfile.setImageResource(R.drawable.ic_male);
				        } else {
				       		ivProfile.setImageResource(R.drawable.ic_female);
				        }
			        } else {
						view = getActivity().getLayoutInflater().inflate(R.layout.chat_right, null);
			        }
			        
			        TextView tvNewMsg = (TextView) view.findViewById(R.id.chat_tv_message);
			        tvNewMsg.setText(msgStr);
		        }
		        TextView tvTime = (TextView) view.findViewById(R.id.chat_tv_time);
		        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd"); // a new date line at each new day
		        // Time is shown on a 12-hour clock with an AM/PM marker.
		        tvTime.setText(new SimpleDateFormat("hh:mm a").format(thisDate));
		        
		        if (position == -1) {
		    		// Days are compared as eight-digit yyyyMMdd strings, so any two times on the
		    		// same calendar day match and need no new separator.
		    		if (endDate == null || !day.format(endDate).equals(day.format(thisDate))) {
						View datelineView = getActivity().getLayoutInflater().inflate(R.layout.chat_dateline, null);
						TextView tvDateline = (TextView) datelineView.findViewById(R.id.chat_tv_date);
						tvDateline.setText(new SimpleDateFormat("yyyy년 MM월 dd일 EEE").format(thisDate));
						layout_chat.addView(datelineView);
						
						// Updated only when a separator is added, so it always holds the day of
						// the newest bottom separator.
						endDate = thisDate;
		    		}
		        	layout_chat.addView(view);
		        } else {
		    		// The first positional insert seeds startDate with its own date, so that
		    		// insert never adds a separator.
		    		if (startDate == null)
		    			startDate = thisDate;
		    		// The separator shows startDate's day and goes to index 0 first. The message
		    		// is then inserted at position, so at position 0 it lands above that
		    		// separator, and startDate moves to the message's day.
		    		if (position == 0 && !day.format(startDate).equals(day.format(thisDate))) {
						View datelineView = getActivity().getLayoutInflater().inflate(R.layout.chat_dateline, null);
						TextView tvDateline = (TextView) datelineView.findViewById(R.id.chat_tv_date);
						tvDateline.setText(new SimpleDateFormat("yyyy년 MM월 dd일 EEE").format(startDate));
						layout_chat.addView(datelineView, 0);
						
						startDate = thisDate;
		    		}
		        	layout_chat.addView(view, position);
		        }
		        layout_chat.invalidate();
		        // The scroll to the bottom is posted 200 ms later, after the newly added views
		        // have had a chance to be laid out.
		        sv_chat.postDelayed(new Runnable() {
		            @Override
		            public void run() {
		                sv_chat.fullScroll(ScrollView.FOCUS_DOWN);
		            }
		        }, 200);
			}
		});
	}
	
	/**
	 * Reuses the date separator layout to show a centred join notice at the bottom.
	 */
	private void addJoinMessageOnScreen(final String nick) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {			
				View datelineView = getActivity().getLayoutInflater().inflate(R.layout.chat_dateline, null);
				TextView tvDateline = (TextView) datelineView.findViewById(R.id.chat_tv_date);
				tvDateline.setText("-- " + nick + " -- 님이 입장하셨습니다.");
				layout_chat.addView(datelineView);
				
		        layout_chat.invalidate();
		        sv_chat.postDelayed(new Runnable() {
		            @Override
		            public void run() {
		                sv_chat.fullScroll(ScrollView.FOCUS_DOWN);
		            }
		        }, 200);
			}
		});
	}
	

	// >> Chat Section --------------------------------------------------------------------------------
    private void initSocketIO() {
    	// The first call connects and stores nothing until the callback runs; later calls reuse
    	// the existing client with reconnect. onStop clears the client, so each onStart after a
    	// stop connects afresh.
    	if (sio_client == null) {
			SocketIORequest request = new SocketIORequest("http://chat.example:3000", "/manager");
			SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), request, new ConnectCallback() {
	    			@Override
	    			public void onConnectCompleted(Exception ex, final SocketIOClient client) {
	    				// A failed connect is only logged. sio_client stays null, so sendMessage
	    				// waits and then gives up.
	    				if (ex != null) { ex.printStackTrace(); return; }
	    				if (handler == null) { client.disconnect(); return; } // the page was stopped meanwhile
	    				Log.v("InitSocketIO", client.isConnected() ? "connected" : "not connected");
	    					// The client is stored only after the stopped-page check, so onStop
	    					// never misses a client it should disconnect.
	    					sio_client = client;
			    			try {
    							JSONArray jsonArray = new JSONArray();
								JSONObject authObj = new JSONObject();
    							authObj.put("id", User.id);
    							jsonArray.put(authObj);
    							// Auth sends {"id": User.id}. A join happens only if the ack has
    							// at least two elements, and then only with the "idx" of the
    							// second object.
    							sio_client.emit("user:auth", jsonArray, new Acknowledge() {
									public void acknowledge(JSONArray jsonArray) {
			        					Log.v("auth/ack", jsonArray.toString());
			        					try {
											if (jsonArray.length() >= 2) {
		        								int thisIdx = jsonArray.getJSONObject(1).getInt("idx");
		        								JSONArray joinArray = new JSONArray();
				        						JSONObject joinObj = new JSONObject();
				        						joinObj.put("idx", thisIdx);
		        								joinArray.put(joinObj);
		        								sio_client.emit("user:join", joinArray);
		        								Log.v("auth/join", String.valueOf(thisIdx));
		        								// retreive list of messages from the database
		        								ArrayList<ChatItem> prevChatList = dbm.retreiveMessages(thisIdx, 0);
		        								// Each stored item is inserted at position 0, in
		        								// list order, so each one lands above the one before
		        								// it. Admin "1" goes on the left, anything else on
		        								// the right.
		        								for (ChatItem chatItem : prevChatList) {
		        									if (chatItem.getAdmin().equals("1")) {
		        										addNewMessageOnScreen("left", chatItem, null, 0);
		        									} else {
		        										addNewMessageOnScreen("right", chatItem, null, 0);
		        									}
		        								}
											}
			        					} catch (JSONException e1) {
											e1.printStackTrace();
										}
									}
								});
			        			Log.v("InitSocketIO", jsonArray.toString());
						    } catch (JSONException jsone) {
		    					jsone.printStackTrace();
		    				}
			    			// String, JSON, mark and leave events are only logged.
			    			client.setStringCallback(new StringCallback() {
		    					@Override
		    					public void onString(String s, Acknowledge ack) {
			        				Log.v("StringCallback", s);
		    					}
		    				});
	    					client.on("message:mark", new EventCallback() {
		    					@Override
		    					public void onEvent(JSONArray arguments, Acknowledge acknowledge) {
			        				Log.v("message:mark", "args: " + arguments.toString());
		    					}
		    				});
	   						client.on("user:chat", new EventCallback() {
		    					public void onEvent(JSONArray arguments, Acknowledge acknowledge) {
			        				Log.v("user:chat", "args: " + arguments.toString());
				    				try {
				    					// A chat event needs a "message" key on its first
				    					// argument. All eight fields are then read with getString,
				    					// so a missing one throws and the message is dropped.
				    					if (arguments.length() > 0 && arguments.getJSONObject(0).has("message")) {
				    						String idx = arguments.getJSONObject(0).getString("idx");
						    				String room = arguments.getJSONObject(0).getString("room");
						    				String chatter = arguments.getJSONObject(0).getString("chatter");
						    				String admin = arguments.getJSONObject(0).getString("admin");
						    				String date = arguments.getJSONObject(0).getString("date");
						    				String message = arguments.getJSONObject(0).getString("message");
					    					String sex = arguments.getJSONObject(0).getString("sex");
					    					String nick = arguments.getJSONObject(0).getString("nick");
					    					ChatItem newCi = new ChatItem(idx, room, chatter, admin, date, message, sex, nick);
						    				addNewMessageOnScreen("left", newCi);
										} else {
					        				Log.v("user:chat", "no message");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
		    					}
		    				});
			    			client.on("user:join", new EventCallback() {
		    					public void onEvent(JSONArray arguments, Acknowledge acknowledge) {
		    						Log.v("user:join", "args: " + arguments.toString());
				    				try {
				    					// A join notice is shown only when the joining user's
				    					// "admin" value is 1.
				    					if (arguments.length() > 0 && arguments.getJSONObject(0).has("admin") && arguments.getJSONObject(0).getInt("admin") == 1) {
				    						String nick = arguments.getJSONObject(0).getString("nick");
				    						addJoinMessageOnScreen(nick);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
		    					}
		    				});
			    			client.on("user:leave", new EventCallback() {
		    					public void onEvent(JSONArray arguments, Acknowledge acknowledge) {
			    					Log.v("user:leave", "args: " + arguments.toString());
		    					}
		    				});
			    			client.setJSONCallback(new JSONCallback() {
		    					@Override
		    					public void onJSON(JSONObject json, Acknowledge ack) {
			        				Log.v("JSONCallback", "json: " + json.toString());
		    					}
		    				});
	    			}
	    		}
			);
    	} else {
    		// reconnect
    		sio_client.reconnect();
    	}
    }

	@Override
	public void onStart() {
		super.onStart();
		
		// Created before the first state check and before connecting, because both the polling and
		// the connect callback use it.
		handler = new Handler();
		applyUserState();

		invokeDelayedApplyUserState();

		// init socket
		initSocketIO();
	}
	private void invokeDelayedApplyUserState() {
		// Each run posts a fresh runnable and stores it in scheduledJob, so the field always names
		// the pending one.
		handler.postDelayed(scheduledJob = new Runnable() {
			@Override
			public void run() {
				applyUserState();
				// repeat every 100 ms
				invokeDelayedApplyUserState();
			}
		}, 100);		
	}
	@Override
	public void onStop() {
		super.onStop();

		if (handler != null) {
			// Removes the pending poll, and the null handler tells a still-running connect to
			// disconnect its client.
			handler.removeCallbacks(scheduledJob);
			handler = null;
		}
		// disconnect socket
		if (sio_client != null) {
			// Cleared after disconnect so the next onStart builds a new client instead of calling
			// reconnect.
			sio_client.disconnect();
			sio_client = null;
		}		
	}

	private void applyUserState() {
		// Only STATE_ADMISSION shows the chat. Any other state shows the waiting picture and
		// disables the photo, text and emoticon inputs.
		boolean isApprove = User.state == User.STATE_ADMISSION;
		sv_chat.setVisibility(isApprove ? View.VISIBLE : View.GONE);
		layout_admission.setVisibility(isApprove ? View.GONE : View.VISIBLE);

		if (!isApprove) {
			im_admission.setImageResource(R.drawable.msg_waiting);
			im_plus.setEnabled(false);
			et_message.setEnabled(false);
			im_emo_open.setEnabled(false);
		} else {
			im_plus.setEnabled(true);
			et_message.setEnabled(true);
			im_emo_open.setEnabled(true);
		}
	}

	// for emoticon
	private float dp2px(float dipValue) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Pixels are dp times the display density; 8 dp at density 1.5 gives 12.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}

	/**
	 * Hides the action bar while the keyboard is up; onHideKeyboard shows it again.
	 */
	public void onShowKeyboard(ActionBar actionBar, Menu menu) {
		actionBar.hide();
	}
	public void onHideKeyboard(ActionBar actionBar, Menu menu) {
		actionBar.show();
	}
}
