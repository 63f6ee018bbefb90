package com.jalvalin.randomneighborchatEnglish;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import unnamed.ChatUser;
import unnamed.NetworkError;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.RequestQueue;
import unnamed.Response;
import unnamed.RoomManager;
import unnamed.JsonObject;
import unnamed.UserListAdapter;

public class RoomActivity extends AppCompatActivity implements
        MessagesFragmentRoom.RoomCallbacks, View.OnClickListener {

	public CopyOnWriteArrayList<ChatUser> members;
	public CopyOnWriteArrayList<ChatUser> mainRoomList;
	public UserListAdapter membersAdapter;
	public CopyOnWriteArrayList<ChatUser> blockedMembers;
	public UserListAdapter blockedAdapter;

	public ProgressDialog connectDialog;
	public Dialog rejectDialog;
	public RoomManager adsHelper;

	public String roomId;
	public String roomName;
	public String roomMessage2;
	public String roomAltMessage;
	public String userEmail;
	public String countryCode2;

	public CopyOnWriteArrayList<String> adminEmails2;

	// view ids of the member lists that open a context menu
	public int blockedListId = 6940;
	public int listViewId = 6950;
	public int mainListId = 6960;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		if (view.getId()==listViewId)
		{
			if (adminEmails2.contains(userEmail))
			{
				MenuInflater  menuInflater=getMenuInflater();
				menuInflater.inflate(R.menu.assign_member_menu, menu);
				menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				   {
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
				  		try
				  		{
				  		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
						final String membersEmail=members.get(info.position).getEmail();

						final String memberName=members.get(info.position).getName();
						final String regId=members.get(info.position).getRegId();
						final RequestQueue requestQueue = NetworkSingleton.getInstance
						(getApplicationContext()).getRequestQueue();
				         
						// create a post request which takes the url(API), controllers' 
					    // listeners and type of request as params.
					    // Listener.Response.Listener<String> responseListener override
					    // method takes in a string as param (response) to be returned
					    // when a response is to be retrieved for this request from
					    // the server.
						 final PostStringRequest stringRequest
				         = new PostStringRequest(1,
				        "https://rooms.example/gcm_server_php/kick_room_member.php",
				         new Response.Listener<String>() 
				         {
				            @Override
				            public void onResponse(String response) 
				            {
					            try
					            {
								deliverRoomMessage(RoomActivity.this, "("+memberName+") "+
										getString(R.string.removeMember));
							Toast.makeText(RoomActivity.this,
									getString(R.string.kickDoneUserRoom)+
									" "+memberName, Toast.LENGTH_LONG).show();
						            }
					            catch (Exception e)
					            {
					            	Toast.makeText(RoomActivity.this, 
					            	R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
								} 
				            }
				            }, new Response.ErrorListener() 
				                   {
				                     @Override
				                     public void onErrorResponse(NetworkError error) 
				                     {
				                     Toast.makeText(RoomActivity.this, 
				                     R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
				                     }
				                  })
						 
				          {
				             @Override
				             public Map<String, String> getParams() 
				             {
				              //create a map of the post parameters.
						          Map<String, String> params = new HashMap<>();
						          params.put("email", membersEmail);
						          params.put("roomid", roomId);
						          params.put("regid", regId);
									params.put("roomownername", countryCode2);
									params.put("roomname", roomName);
						          return params;
				              } 
				          }; 
				         requestQueue.add(stringRequest);
						}
				  		catch(Exception exception)
				  		{
				  		}
					    return false;
					  }
				  });
				menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				   {
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						try
				  		{
						AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
						final String membersEmail=members.get(info.position).getEmail();

						final String memberName=members.get(info.position).getName();
						final String regId=members.get(info.position).getRegId();
						final String memberDeviceId=members.get(info.position).getDeviceId();
                                         setSendingDialog(RoomActivity.this, new ProgressDialog(RoomActivity.this));
                                      getSendingDialog(RoomActivity.this).setTitle(R.string.blockingnow);
                                      getSendingDialog(RoomActivity.this).setMessage(getString(R.string.br_DialogSendingPleaseWait));
                                      getSendingDialog(RoomActivity.this).setCancelable(true);
                                      getSendingDialog(RoomActivity.this).setIndeterminate(true);
                                      getSendingDialog(RoomActivity.this).show();
						final RequestQueue requestQueue = NetworkSingleton.getInstance
						(getApplicationContext()).getRequestQueue();
				         
						// create a post request which takes the url(API), controllers' 
					    // listeners and type of request as params.
					    // Listener.Response.Listener<String> responseListener override
					    // method takes in a string as param (response) to be returned
					    // when a response is to be retrieved for this request from
					    // the server.
						 final PostStringRequest stringRequest
				         = new PostStringRequest(1,
				        "https://rooms.example/gcm_server_php/block_room_member_dev_Mod.php",
				         new Response.Listener<String>() 
				         {
				            @Override
				            public void onResponse(String response) 
				            {
                                   if (getSendingDialog(RoomActivity.this)!=null) {
                                       getSendingDialog(RoomActivity.this).dismiss();
                                   }
					            try
					            {
							 	JsonObject json = new JsonObject(response);
					            final String blockFeedBack=json.getJsonObject("blockStatus").getString("qstatus");
							 if (blockFeedBack.equals("success"))
							 {
								deliverRoomMessage(RoomActivity.this, 
										"("+memberName+") "+getString(R.string.blockMember));
								Toast.makeText(RoomActivity.this,
								getString(R.string.blockDoneUserRoom)+
								" "+memberName, 
								Toast.LENGTH_LONG).show();
							 }
							 else
							 {
								 Toast.makeText(RoomActivity.this, 
								 R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
							 }
					            }
					            catch (Exception e)
					            {
					            	Toast.makeText(RoomActivity.this, 
					            	R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
								} 
				            }
				            }, new Response.ErrorListener() 
				                   {
				                     @Override
				                     public void onErrorResponse(NetworkError error) 
				                     {
                                         if (getSendingDialog(RoomActivity.this)!=null)
                                         {
                                             getSendingDialog(RoomActivity.this).dismiss();
                                         }
				                     Toast.makeText(RoomActivity.this, 
				                     R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
				                     }
				                  })
						 
				          {
				             @Override
				             public Map<String, String> getParams() 
				             {
				              //create a map of the post parameters.
						          Map<String, String> params = new HashMap<>();
						          params.put("email", membersEmail);
						          params.put("roomid", roomId);
						          params.put("regid", regId);
									params.put("roomownername", countryCode2);
									params.put("roomname", roomName);
									params.put("blockstatus", "1");
									params.put("blockeremail", userEmail);
									params.put("blockeddevice", memberDeviceId);
						          return params;
				              } 
				          }; 
				         requestQueue.add(stringRequest);
						}
				  		catch(Exception exception)
				  		{
				  		}
					    return false;
					  }
				  });
				menu.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				   {
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						try
				  		{
						AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
						final String membersEmail=members.get(info.position).getEmail();

						final String memberName=members.get(info.position).getName();
						final RequestQueue requestQueue = NetworkSingleton.getInstance
						(getApplicationContext()).getRequestQueue();
                                        setSyncDialog(RoomActivity.this, new ProgressDialog(RoomActivity.this));
                                      getSyncDialog(RoomActivity.this).setTitle(R.string.assignSupervisor);
                                      getSyncDialog(RoomActivity.this).setMessage(getString(R.string.br_DialogSendingPleaseWait));
                                      getSyncDialog(RoomActivity.this).setCancelable(true);
                                      getSyncDialog(RoomActivity.this).setIndeterminate(true);
                                      getSyncDialog(RoomActivity.this).show();
						
						// create a post request which takes the url(API), controllers' 
					    // listeners and type of request as params.
					    // Listener.Response.Listener<String> responseListener override
					    // method takes in a string as param (response) to be returned
					    // when a response is to be retrieved for this request from
					    // the server.
						 final PostStringRequest stringRequest
				         = new PostStringRequest(1,
				        "https://rooms.example/gcm_server_php/assign_supervisor_mainrooms_mod.php",
				         new Response.Listener<String>() 
				         {
				            @Override
				            public void onResponse(String response) 
				            {
                                        if (getSyncDialog(RoomActivity.this)!=null && getSyncDialog(RoomActivity.this).isShowing())
                                        {
                                            getSyncDialog(RoomActivity.this).dismiss();
                                        }
					            try
					            {
							 	JsonObject json = new JsonObject(response);
					            final String blockFeedBack=json.getJsonObject("assignSuperVisor").getString("qstatus");
							 if (blockFeedBack.equals("success"))
							 {
								deliverRoomMessage(RoomActivity.this,
										"("+memberName+") "+getString(R.string.isassignedSuperVisor));
							 }
							 else
							 {
								 Toast.makeText(RoomActivity.this, 
								 R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
							 }
					            }
					            catch (Exception e)
					            {
					            	Toast.makeText(RoomActivity.this, 
					            	R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
								} 
				            }
				            }, new Response.ErrorListener() 
				                   {
				                     @Override
				                     public void onErrorResponse(NetworkError error) 
				                     {
                                         if (getSyncDialog(RoomActivity.this)!=null && getSyncDialog(RoomActivity.this).isShowing())
                                         {
                                             getSyncDialog(RoomActivity.this).dismiss();
                                         }
				                     Toast.makeText(RoomActivity.this, 
				                     R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
				                     }
				                  })
						 
				          {
				             @Override
				             public Map<String, String> getParams() 
				             {
				              //create a map of the post parameters.
						          Map<String, String> params = new HashMap<>();
						          params.put("email", userEmail);
						          params.put("roomid", roomId);
						          params.put("supervisor", membersEmail);
						          params.put("assignmentstatus", "1");
						          return params;
				              } 
				          }; 
				         requestQueue.add(stringRequest);
						}
				  		catch(Exception exception)
				  		{
				  		}
					    return false;
					  }
				  });
			}
			else 
			{
				MenuInflater  menuInflater=getMenuInflater();
				menuInflater.inflate(R.menu.admin_members_menu, menu);
				menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				   {
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						try
				  		{
						AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
						final String membersEmail=members.get(info.position).getEmail();

						final String memberName=members.get(info.position).getName();
						final String regId=members.get(info.position).getRegId();
                                        setDeletingDialog(RoomActivity.this, new ProgressDialog(RoomActivity.this));
                                      getDeletingDialog(RoomActivity.this).setTitle(R.string.kickFromRoom);
                                      getDeletingDialog(RoomActivity.this).setMessage(getString(R.string.br_DialogSendingPleaseWait));
                                      getDeletingDialog(RoomActivity.this).setCancelable(true);
                                      getDeletingDialog(RoomActivity.this).setIndeterminate(true);
                                      getDeletingDialog(RoomActivity.this).show();
						final RequestQueue requestQueue = NetworkSingleton.getInstance
						(getApplicationContext()).getRequestQueue();
						// create a post request which takes the url(API), controllers' 
					    // listeners and type of request as params.
					    // Listener.Response.Listener<String> responseListener override
					    // method takes in a string as param (response) to be returned
					    // when a response is to be retrieved for this request from
					    // the server.
						 final PostStringRequest stringRequest
				         = new PostStringRequest(1,
				        "https://rooms.example/gcm_server_php/kick_room_member.php",
				         new Response.Listener<String>() 
				         {
				            @Override
				            public void onResponse(String response) 
				            {
                                        if (getDeletingDialog(RoomActivity.this)!=null && getDeletingDialog(RoomActivity.this).isShowing())
                                        {
                                            getDeletingDialog(RoomActivity.this).dismiss();
                                        }
					            try
					            {
							 	JsonObject json = new JsonObject(response);
					            final String blockFeedBack=json.getJsonObject("kickmember").getString("qstatus");
							 if (blockFeedBack.equals("success"))
							 {
								deliverRoomMessage(RoomActivity.this,
										"("+memberName+") "+
										getString(R.string.removeMember));
							 Toast.makeText(RoomActivity.this,
									getString(R.string.kickDoneUserRoom)+
									" "+memberName, Toast.LENGTH_LONG).show();
							 }
							 else
							 {
								 Toast.makeText(RoomActivity.this, 
								 R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
							 }
					            }
					            catch (Exception e)
					            {
					            	Toast.makeText(RoomActivity.this, 
					            	R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
								} 
				            }
				            }, new Response.ErrorListener() 
				                   {
				                     @Override
				                     public void onErrorResponse(NetworkError error) 
				                     {
                                         if (getDeletingDialog(RoomActivity.this)!=null && getDeletingDialog(RoomActivity.this).isShowing())
                                         {
                                             getDeletingDialog(RoomActivity.this).dismiss();
                                         }
				                     Toast.makeText(RoomActivity.this, 
				                     R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
				                     }
				                  })
						 
				          {
				             @Override
				             public Map<String, String> getParams() 
				             {
				              //create a map of the post parameters.
						          Map<String, String> params = new HashMap<>();
						          params.put("email", membersEmail);
						          params.put("roomid", roomId);
						          params.put("regid", regId);
									params.put("roomownername", countryCode2);
									params.put("roomname", roomName);
						          return params;
				              } 
				          }; 
				         requestQueue.add(stringRequest);
						}
				  		catch(Exception exception)
				  		{
				  		}
					    return false;
					  }
				  });
            menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    try
                    {
                        AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                        final String membersEmail=members.get(info.position).getEmail();

                        final String memberName=members.get(info.position).getName();
                        final String regId=members.get(info.position).getRegId();
                        final String memberDeviceId=members.get(info.position).getDeviceId();
                        setSendingDialog(RoomActivity.this, new ProgressDialog(RoomActivity.this));
                        getSendingDialog(RoomActivity.this).setTitle(R.string.blockingnow);
                        getSendingDialog(RoomActivity.this).setMessage(getString(R.string.br_DialogSendingPleaseWait));
                        getSendingDialog(RoomActivity.this).setCancelable(true);
                        getSendingDialog(RoomActivity.this).setIndeterminate(true);
                        getSendingDialog(RoomActivity.this).show();
                        final RequestQueue requestQueue = NetworkSingleton.getInstance
                                (getApplicationContext()).getRequestQueue();

                        // create a post request which takes the url(API), controllers'
                        // listeners and type of request as params.
                        // Listener.Response.Listener<String> responseListener override
                        // method takes in a string as param (response) to be returned
                        // when a response is to be retrieved for this request from
                        // the server.
                        final PostStringRequest stringRequest
                                = new PostStringRequest(1,
                                "https://rooms.example/gcm_server_php/block_room_member_dev_Mod.php",
                                new Response.Listener<String>()
                                {
                                    @Override
                                    public void onResponse(String response)
                                    {
                                        if (getSendingDialog(RoomActivity.this)!=null) {
                                            getSendingDialog(RoomActivity.this).dismiss();
                                        }
                                        try
                                        {
                                            JsonObject json = new JsonObject(response);
                                            final String blockFeedBack=json.getJsonObject("blockStatus").getString("qstatus");
                                            if (blockFeedBack.equals("success"))
                                            {
                                                deliverRoomMessage(RoomActivity.this,
                                                        "("+memberName+") "+getString(R.string.blockMember));
                                                Toast.makeText(RoomActivity.this,
                                                        getString(R.string.blockDoneUserRoom)+
                                                                " "+memberName,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                            else
                                            {
                                                Toast.makeText(RoomActivity.this,
                                                        R.string.pleaseTryAgain,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            Toast.makeText(RoomActivity.this,
                                                    R.string.pleaseTryAgain,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }, new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(NetworkError error)
                            {
                                if (getSendingDialog(RoomActivity.this)!=null) {
                                    getSendingDialog(RoomActivity.this).dismiss();
                                }
                                Toast.makeText(RoomActivity.this,
                                        R.string.pleaseTryAgain,
                                        Toast.LENGTH_SHORT).show();
                            }
                        })

                        {
                            @Override
                            public Map<String, String> getParams()
                            {
                                //create a map of the post parameters.
                                Map<String, String> params = new HashMap<>();
                                params.put("email", membersEmail);
                                params.put("roomid", roomId);
                                params.put("regid", regId);
                                params.put("roomownername", countryCode2);
                                params.put("roomname", roomName);
                                params.put("blockstatus", "1");
                                params.put("blockeremail", userEmail);
                                params.put("blockeddevice", memberDeviceId);
                                return params;
                            }
                        };
                        requestQueue.add(stringRequest);
                    }
                    catch(Exception exception)
                    {
                    }
                    return false;
                }
            });
			}
		}
		else if(view.getId()== blockedListId)
		{
			MenuInflater  menuInflater=getMenuInflater();
			menuInflater.inflate(R.menu.blocked_members_menu, menu);
			menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			   {
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					try
					{
					AdapterView.AdapterContextMenuInfo info=
                            (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					final String membersEmail=blockedMembers.get(info.position).getEmail();

					final String memberName=blockedMembers.get(info.position).getName();
					final String regId=blockedMembers.get(info.position).getRegId();
					final String memberDeviceId=blockedMembers.get(info.position).getDeviceId();
                    setSendingDialog(RoomActivity.this, new ProgressDialog(RoomActivity.this));
                    getSendingDialog(RoomActivity.this).setTitle(R.string.unblockMember);
                    getSendingDialog(RoomActivity.this).setMessage(getString(R.string.br_DialogSendingPleaseWait));
                    getSendingDialog(RoomActivity.this).setCancelable(true);
                    getSendingDialog(RoomActivity.this).setIndeterminate(true);
                    getSendingDialog(RoomActivity.this).show();
					final RequestQueue requestQueue = NetworkSingleton.getInstance
					(getApplicationContext()).getRequestQueue();

					// create a post request which takes the url(API), controllers' 
				    // listeners and type of request as params.
				    // Listener.Response.Listener<String> responseListener override
				    // method takes in a string as param (response) to be returned
				    // when a response is to be retrieved for this request from
				    // the server.
					 final PostStringRequest stringRequest
			         = new PostStringRequest(1,
			        "https://rooms.example/gcm_server_php/block_room_member_dev_Mod.php",
			         new Response.Listener<String>() 
			         {
			            @Override
			            public void onResponse(String response) 
			            {
                            if (getSendingDialog(RoomActivity.this)!=null) {
                                getSendingDialog(RoomActivity.this).dismiss();
                            }
                            try
                            {
                                JsonObject json = new JsonObject(response);
                                final String blockFeedBack=json.getJsonObject("blockStatus").getString("qstatus");
                                if (blockFeedBack.equals("success"))
                                {
                                    deliverRoomMessage(RoomActivity.this,
                                            countryCode2+" "+getString(R.string.unblockMemberFrom)
                                                    +" "+memberName);
                                    Toast.makeText(RoomActivity.this,
                                            getString(R.string.UnblockDoneUserRoom)+
                                                    " "+memberName,
                                            Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    Toast.makeText(RoomActivity.this,
                                            R.string.pleaseTryAgain,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (Exception e)
                            {
                                Toast.makeText(RoomActivity.this,
                                        R.string.pleaseTryAgain,
                                        Toast.LENGTH_SHORT).show();
                            }
			            }
			            }, new Response.ErrorListener()
                               {
			                     @Override
			                     public void onErrorResponse(NetworkError error)
                                 {
                                     if (getSendingDialog(RoomActivity.this)!=null) {
                                         getSendingDialog(RoomActivity.this).dismiss();
                                     }
			                     Toast.makeText(RoomActivity.this, 
			                     R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
			                     }
			                  })
					 
			          {
			             @Override
			             public Map<String, String> getParams() 
			             {
			              //create a map of the post parameters.
					          Map<String, String> params = new HashMap<>();
					          params.put("email", membersEmail);
					          params.put("roomid", roomId);
					          params.put("regid", regId);
								params.put("roomownername", countryCode2);
								params.put("roomname", roomName);
								params.put("blockstatus", "0");
								params.put("blockeremail", userEmail);
								params.put("blockeddevice", memberDeviceId);
					          return params;
			              } 
			          }; 
			         requestQueue.add(stringRequest);
					}
					catch(Exception exception)
					{
					}
				    return false;
				  }
			  });
		}
		else if(view.getId()== mainListId)
		{
			MenuInflater  menuInflater=getMenuInflater();
			menuInflater.inflate(R.menu.unassign_supervisor_menu, menu);
			menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			   {
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					try
					{
					AdapterView.AdapterContextMenuInfo info=
                            (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					final String membersEmail=mainRoomList.get(info.position).getEmail();
					
					final String memberName=mainRoomList.get(info.position).getName();
                    setSyncDialog(RoomActivity.this, new ProgressDialog(RoomActivity.this));
                    getSyncDialog(RoomActivity.this).setTitle(R.string.unassignSupervisor);
                    getSyncDialog(RoomActivity.this).setMessage(getString(R.string.br_DialogSendingPleaseWait));
                    getSyncDialog(RoomActivity.this).setCancelable(true);
                    getSyncDialog(RoomActivity.this).setIndeterminate(true);
                    getSyncDialog(RoomActivity.this).show();
					final RequestQueue requestQueue = NetworkSingleton.getInstance
					(getApplicationContext()).getRequestQueue();
					// create a post request which takes the url(API), controllers' 
				    // listeners and type of request as params.
				    // Listener.Response.Listener<String> responseListener override
				    // method takes in a string as param (response) to be returned
				    // when a response is to be retrieved for this request from
				    // the server.
					 final PostStringRequest stringRequest
			         = new PostStringRequest(1,
			        "https://rooms.example/gcm_server_php/assign_supervisor_mainrooms_mod.php",
			         new Response.Listener<String>() 
			         {
			            @Override
			            public void onResponse(String response) 
			            {
                            if (getSyncDialog(RoomActivity.this)!=null && getSyncDialog(RoomActivity.this).isShowing())
                            {
                                getSyncDialog(RoomActivity.this).dismiss();
                            }
					            try
					            {
							 	JsonObject json = new JsonObject(response);
					            final String blockFeedBack=json.getJsonObject("assignSuperVisor").getString("qstatus");
							 if (blockFeedBack.equals("success"))
							 {
								deliverRoomMessage(RoomActivity.this,
										"("+memberName+") "+getString(R.string.isunassignedSuperVisor));
							 }
							 else
							 {
								 Toast.makeText(RoomActivity.this, 
								 R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
							 }
					            }
					            catch (Exception e)
					            {
					            	Toast.makeText(RoomActivity.this, 
					            	R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
								} 
			            }
			            }, new Response.ErrorListener() 
			                   {
			                     @Override
			                     public void onErrorResponse(NetworkError error)
			                     {
                                     if (getSyncDialog(RoomActivity.this)!=null && getSyncDialog(RoomActivity.this).isShowing())
                                     {
                                         getSyncDialog(RoomActivity.this).dismiss();
                                     }
			                     Toast.makeText(RoomActivity.this, 
			                     R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
			                     }
			                  })
					 
			          {
			             @Override
			             public Map<String, String> getParams() 
			             {
			              //create a map of the post parameters.
					          Map<String, String> params = new HashMap<>();
					          params.put("email", userEmail);
					          params.put("roomid", roomId);
					          params.put("supervisor", membersEmail);
					          params.put("assignmentstatus", "0");
					          return params;
			              } 
			          }; 
			         requestQueue.add(stringRequest);
					}
					catch(Exception exception)
					{
						Toast.makeText(RoomActivity.this, 
	        	  		R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
					}
				    return false;
				  }
			  });
		}
	}
}
