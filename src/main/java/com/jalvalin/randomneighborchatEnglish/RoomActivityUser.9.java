package com.jalvalin.randomneighborchatEnglish;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import unnamed.AlertHelper;
import unnamed.ChatUser;
import unnamed.JsonObject;
import unnamed.NetworkError;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.Response;

/**
 * Room screen for a user-run room. Long presses on its lists open menus that post kick, block,
 * unblock and supervisor changes to the server. On success they pass a notice to callSendMessage.
 */
public class RoomActivityUser extends AppCompatActivity implements MessagesFragmentRoomUser.RoomListener, View.OnClickListener {
    /**
     * Replaced on every kick. Callbacks dismiss whatever dialog this field holds when they run, so
     * only the latest kick's dialog is tracked.
     */
    public ProgressDialog blockProgressDialog;
    public ProgressDialog kickProgressDialog;
    public ProgressDialog alertProgressDialog;
    /**
     * Rows of the members list, indexed by context menu position and read only when an item is
     * clicked.
     */
    public CopyOnWriteArrayList<ChatUser> members;
    /**
     * Rows of the blocked members list, indexed the same way.
     */
    public CopyOnWriteArrayList<ChatUser> blockedMemberList;
    public Dialog roomDialog;
    public String roomId;
    /**
     * Rows read by the roomPortThree branch, indexed by context menu position.
     */
    public CopyOnWriteArrayList<ChatUser> admins;
    public String userRegId;
    /**
     * Emails whose holders get the three-item member menu. Must be non-null before the members
     * list is long-pressed.
     */
    public CopyOnWriteArrayList<String> adminEmails2;
    /**
     * The acting user's address. It is matched against adminEmails2 and sent as blockeremail and
     * as "email" for supervisor changes.
     */
    public String email;
    /**
     * The acting user's nickname. It is sent as roomownername and opens the unblock notice.
     */
    public String nickName;
    /**
     * Starts empty, so requests made before it is assigned send an empty room name rather than
     * null.
     */
    public String roomName = "";
    public String roomTopic = "";
    public AlertHelper alertHelper = new AlertHelper();
    // View ids of the blocked members list, the members list and the supervisors list
    public int blockedMembersViewId = 6915;
    public int membersListViewId = 6904;
    public int roomPortThree = 6990;

    /**
     * Builds the long-press menu for whichever of the three lists was pressed and wires each item
     * to its server request. Each listener looks up its row only when clicked.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only views with these three ids get items. Any other view keeps just what super added.
        if (v.getId() == this.membersListViewId) {
            // Users whose email is in adminEmails2 get the three-item menu. Everyone else falls
            // through to admin_members_menu with kick and block only. adminEmails2 must be set
            // before any long press, because this check sits outside every try.
            if (this.adminEmails2.contains(this.email)) {
                getMenuInflater().inflate(R.menu.assign_member_menu, menu);
                // The listeners are bound by menu position, not item id: index 0 kicks, 1 blocks,
                // 2 assigns a supervisor. Reordering items in assign_member_menu would attach
                // actions to the wrong labels.
                menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem si) {
                        try {
                            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) si.getMenuInfo();
                            // info.position is the row in the pressed list view, so members must
                            // keep that adapter's order. A shorter list makes get throw, and the
                            // outer catch drops it with no message to the user.
                            final String selectedMemberEmail = RoomActivityUser.this.members.get(info.position).getEmail();
                            final String bluetoothUserNickName = RoomActivityUser.this.members.get(info.position).getNickName();
                            final String bluetoothRegId = RoomActivityUser.this.members.get(info.position).getRegId();
                            RoomActivityUser.this.kickProgressDialog = new ProgressDialog(RoomActivityUser.this);
                            RoomActivityUser.this.kickProgressDialog.setTitle(R.string.kickFromRoom);
                            RoomActivityUser.this.kickProgressDialog.setMessage(RoomActivityUser.this.getString(R.string.br_DialogSendingPleaseWait));
                            // Cancelling only hides the dialog. No cancel listener is set, so the
                            // request still runs and its callbacks still fire.
                            RoomActivityUser.this.kickProgressDialog.setCancelable(true);
                            RoomActivityUser.this.kickProgressDialog.setIndeterminate(true);
                            RoomActivityUser.this.kickProgressDialog.show();
                            // Only the application context reaches the shared queue. The listeners
                            // below still hold RoomActivityUser.this until they run.
                            NetworkSingleton.getInstance(RoomActivityUser.this.getApplicationContext()).getRequestQueue().add(new PostStringRequest(1, "https://api.chat-rooms.example/gcm_server_php/user_kick_member.php", new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // The isShowing check covers a dialog the user has already
                                    // cancelled.
                                    if (RoomActivityUser.this.kickProgressDialog != null && RoomActivityUser.this.kickProgressDialog.isShowing()) {
                                        RoomActivityUser.this.kickProgressDialog.dismiss();
                                    }
                                    try {
                                        JsonObject object = new JsonObject(response);
                                        // Success needs a body such as
                                        // {"kickmember":{"qstatus":"success"}}. Any other status,
                                        // a missing key or unparsable text ends in one of the
                                        // retry toasts.
                                        if (object.getJsonObject("kickmember").getString("qstatus").equals("success")) {
                                            // The notice is passed to callSendMessage before the
                                            // toast. For member nickname N it reads "(N) "
                                            // followed by the removeMember text.
                                            RoomActivityUser.callSendMessage(RoomActivityUser.this, "(" + bluetoothUserNickName + ") " + RoomActivityUser.this.getString(R.string.removeMember));
                                            // Duration 1 is Toast.LENGTH_LONG. The retry toasts
                                            // pass 0, Toast.LENGTH_SHORT.
                                            Toast.makeText(RoomActivityUser.this, RoomActivityUser.this.getString(R.string.kickDoneUserRoom) + " " + bluetoothUserNickName, 1).show();
                                            // Returning here skips the retry toast below.
                                            return;
                                        }
                                        Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                    } catch (Exception e) {
                                        Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(NetworkError error) {
                                    if (RoomActivityUser.this.kickProgressDialog != null && RoomActivityUser.this.kickProgressDialog.isShowing()) {
                                        RoomActivityUser.this.kickProgressDialog.dismiss();
                                    }
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                }
                            }) {
                                @Override
                                public Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("email", selectedMemberEmail);
                                    params.put("roomid", RoomActivityUser.this.roomId);
                                    params.put("regid", bluetoothRegId);
                                    // roomownername carries the acting user's nickname, not the
                                    // chosen member's.
                                    params.put("roomownername", RoomActivityUser.this.nickName);
                                    params.put("roomname", RoomActivityUser.this.roomName);
                                    return params;
                                }
                            });
                        } catch (Exception e) {
                        }
                        // Returning false leaves the click unconsumed, so Android still passes it
                        // on to onContextItemSelected.
                        return false;
                    }
                });
                menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem si) {
                        try {
                            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) si.getMenuInfo();
                            final String selectedMemberEmail = RoomActivityUser.this.members.get(info.position).getEmail();
                            final String bluetoothUserNickName = RoomActivityUser.this.members.get(info.position).getNickName();
                            final String bluetoothRegId = RoomActivityUser.this.members.get(info.position).getRegId();
                            // Blocking also sends the member's device address, taken from the same
                            // row, as blockeddevice.
                            final String bluetoothDeviceAddress = RoomActivityUser.this.members.get(info.position).getDeviceAddress();
                            RoomActivityUser.this.blockProgressDialog = new ProgressDialog(RoomActivityUser.this);
                            RoomActivityUser.this.blockProgressDialog.setTitle(R.string.blockingnow);
                            RoomActivityUser.this.blockProgressDialog.setMessage(RoomActivityUser.this.getString(R.string.br_DialogSendingPleaseWait));
                            RoomActivityUser.this.blockProgressDialog.setCancelable(true);
                            RoomActivityUser.this.blockProgressDialog.setIndeterminate(true);
                            RoomActivityUser.this.blockProgressDialog.show();
                            NetworkSingleton.getInstance(RoomActivityUser.this.getApplicationContext()).getRequestQueue().add(new PostStringRequest(1, "https://api.chat-rooms.example/gcm_server_php/user_block_member_dev.php", new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // dismiss is called even if the user already cancelled the
                                    // dialog. Dialog.dismiss on a hidden dialog does nothing.
                                    if (RoomActivityUser.this.blockProgressDialog != null) {
                                        RoomActivityUser.this.blockProgressDialog.dismiss();
                                    }
                                    try {
                                        JsonObject object = new JsonObject(response);
                                        // The block endpoint reports its result under
                                        // "blockStatus", not "kickmember".
                                        if (object.getJsonObject("blockStatus").getString("qstatus").equals("success")) {
                                            String message = "(" + bluetoothUserNickName + ") " + RoomActivityUser.this.getString(R.string.blockMember);
                                            RoomActivityUser.callSendMessage(RoomActivityUser.this, message);
                                            Toast.makeText(RoomActivityUser.this, RoomActivityUser.this.getString(R.string.blockDoneUserRoom) + " " + bluetoothUserNickName, 1).show();
                                            return;
                                        }
                                        Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                    } catch (Exception e) {
                                        Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(NetworkError error) {
                                    if (RoomActivityUser.this.blockProgressDialog != null) {
                                        RoomActivityUser.this.blockProgressDialog.dismiss();
                                    }
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                }
                            }) {
                                @Override
                                public Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("email", selectedMemberEmail);
                                    params.put("roomid", RoomActivityUser.this.roomId);
                                    params.put("regid", bluetoothRegId);
                                    params.put("roomownername", RoomActivityUser.this.nickName);
                                    params.put("roomname", RoomActivityUser.this.roomName);
                                    // "1" blocks. The unblock action posts "0" to the same
                                    // endpoint.
                                    params.put("blockstatus", "1");
                                    // blockeremail is the acting user, while "email" is the member
                                    // being blocked.
                                    params.put("blockeremail", RoomActivityUser.this.email);
                                    params.put("blockeddevice", bluetoothDeviceAddress);
                                    return params;
                                }
                            });
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });
                menu.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem si) {
                        try {
                            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) si.getMenuInfo();
                            final String selectedMemberEmail = RoomActivityUser.this.members.get(info.position).getEmail();
                            final String bluetoothUserNickName = RoomActivityUser.this.members.get(info.position).getNickName();
                            // alertProgressDialog is also set by unassignment. Whichever action
                            // set it last is the dialog a response dismisses.
                            RoomActivityUser.this.alertProgressDialog = new ProgressDialog(RoomActivityUser.this);
                            RoomActivityUser.this.alertProgressDialog.setTitle(R.string.assignSupervisor);
                            RoomActivityUser.this.alertProgressDialog.setMessage(RoomActivityUser.this.getString(R.string.br_DialogSendingPleaseWait));
                            RoomActivityUser.this.alertProgressDialog.setCancelable(true);
                            RoomActivityUser.this.alertProgressDialog.setIndeterminate(true);
                            RoomActivityUser.this.alertProgressDialog.show();
                            NetworkSingleton.getInstance(RoomActivityUser.this.getApplicationContext()).getRequestQueue().add(new PostStringRequest(1, "https://api.chat-rooms.example/gcm_server_php/assign_supervisor_userrooms.php", new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    if (RoomActivityUser.this.alertProgressDialog != null && RoomActivityUser.this.alertProgressDialog.isShowing()) {
                                        RoomActivityUser.this.alertProgressDialog.dismiss();
                                    }
                                    try {
                                        JsonObject object = new JsonObject(response);
                                        // The supervisor endpoint reports its result under
                                        // "assignSuperVisor".
                                        if (object.getJsonObject("assignSuperVisor").getString("qstatus").equals("success")) {
                                            String message = "(" + bluetoothUserNickName + ") " + RoomActivityUser.this.getString(R.string.isassignedSuperVisor);
                                            // On success only the notice is sent. Unlike kick and
                                            // block, there is no confirmation toast.
                                            RoomActivityUser.callSendMessage(RoomActivityUser.this, message);
                                            return;
                                        }
                                        Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                    } catch (Exception e) {
                                        Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(NetworkError error) {
                                    if (RoomActivityUser.this.alertProgressDialog != null && RoomActivityUser.this.alertProgressDialog.isShowing()) {
                                        RoomActivityUser.this.alertProgressDialog.dismiss();
                                    }
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                }
                            }) {
                                @Override
                                public Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    // Unlike kick and block, "email" here carries the acting
                                    // user's own address, and the chosen member's address goes
                                    // only under "supervisor".
                                    params.put("email", RoomActivityUser.this.email);
                                    params.put("roomid", RoomActivityUser.this.roomId);
                                    params.put("supervisor", selectedMemberEmail);
                                    params.put("assignmentstatus", "1");
                                    return params;
                                }
                            });
                        } catch (Exception e) {
                        }
                        return false;
                    }
                });
                // Stops here so the two-item menu below is not inflated into the same menu as
                // well.
                return;
            }
            // admin_members_menu must keep kick at index 0 and block at index 1 to match the
            // listeners below.
            getMenuInflater().inflate(R.menu.admin_members_menu, menu);
            // Same kick request as the first item of the three-item menu.
            menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem si) {
                    try {
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) si.getMenuInfo();
                        final String selectedMemberEmail = RoomActivityUser.this.members.get(info.position).getEmail();
                        final String bluetoothUserNickName = RoomActivityUser.this.members.get(info.position).getNickName();
                        final String bluetoothRegId = RoomActivityUser.this.members.get(info.position).getRegId();
                        RoomActivityUser.this.kickProgressDialog = new ProgressDialog(RoomActivityUser.this);
                        RoomActivityUser.this.kickProgressDialog.setTitle(R.string.kickFromRoom);
                        RoomActivityUser.this.kickProgressDialog.setMessage(RoomActivityUser.this.getString(R.string.br_DialogSendingPleaseWait));
                        RoomActivityUser.this.kickProgressDialog.setCancelable(true);
                        RoomActivityUser.this.kickProgressDialog.setIndeterminate(true);
                        RoomActivityUser.this.kickProgressDialog.show();
                        NetworkSingleton.getInstance(RoomActivityUser.this.getApplicationContext()).getRequestQueue().add(new PostStringRequest(1, "https://api.chat-rooms.example/gcm_server_php/user_kick_member.php", new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (RoomActivityUser.this.kickProgressDialog != null && RoomActivityUser.this.kickProgressDialog.isShowing()) {
                                    RoomActivityUser.this.kickProgressDialog.dismiss();
                                }
                                try {
                                    JsonObject object = new JsonObject(response);
                                    if (object.getJsonObject("kickmember").getString("qstatus").equals("success")) {
                                        RoomActivityUser.callSendMessage(RoomActivityUser.this, "(" + bluetoothUserNickName + ") " + RoomActivityUser.this.getString(R.string.removeMember));
                                        Toast.makeText(RoomActivityUser.this, RoomActivityUser.this.getString(R.string.kickDoneUserRoom) + " " + bluetoothUserNickName, 1).show();
                                        return;
                                    }
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                } catch (Exception e) {
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(NetworkError error) {
                                if (RoomActivityUser.this.kickProgressDialog != null && RoomActivityUser.this.kickProgressDialog.isShowing()) {
                                    RoomActivityUser.this.kickProgressDialog.dismiss();
                                }
                                Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                            }
                        }) {
                            @Override
                            public Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("email", selectedMemberEmail);
                                params.put("roomid", RoomActivityUser.this.roomId);
                                params.put("regid", bluetoothRegId);
                                params.put("roomownername", RoomActivityUser.this.nickName);
                                params.put("roomname", RoomActivityUser.this.roomName);
                                return params;
                            }
                        });
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
            // Same block request as the second item of the three-item menu.
            menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem si) {
                    try {
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) si.getMenuInfo();
                        final String selectedMemberEmail = RoomActivityUser.this.members.get(info.position).getEmail();
                        final String bluetoothUserNickName = RoomActivityUser.this.members.get(info.position).getNickName();
                        final String bluetoothRegId = RoomActivityUser.this.members.get(info.position).getRegId();
                        final String bluetoothDeviceAddress = RoomActivityUser.this.members.get(info.position).getDeviceAddress();
                        RoomActivityUser.this.blockProgressDialog = new ProgressDialog(RoomActivityUser.this);
                        RoomActivityUser.this.blockProgressDialog.setTitle(R.string.blockingnow);
                        RoomActivityUser.this.blockProgressDialog.setMessage(RoomActivityUser.this.getString(R.string.br_DialogSendingPleaseWait));
                        RoomActivityUser.this.blockProgressDialog.setCancelable(true);
                        RoomActivityUser.this.blockProgressDialog.setIndeterminate(true);
                        RoomActivityUser.this.blockProgressDialog.show();
                        NetworkSingleton.getInstance(RoomActivityUser.this.getApplicationContext()).getRequestQueue().add(new PostStringRequest(1, "https://api.chat-rooms.example/gcm_server_php/user_block_member_dev.php", new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (RoomActivityUser.this.blockProgressDialog != null) {
                                    RoomActivityUser.this.blockProgressDialog.dismiss();
                                }
                                try {
                                    JsonObject object = new JsonObject(response);
                                    if (object.getJsonObject("blockStatus").getString("qstatus").equals("success")) {
                                        String message = "(" + bluetoothUserNickName + ") " + RoomActivityUser.this.getString(R.string.blockMember);
                                        RoomActivityUser.callSendMessage(RoomActivityUser.this, message);
                                        Toast.makeText(RoomActivityUser.this, RoomActivityUser.this.getString(R.string.blockDoneUserRoom) + " " + bluetoothUserNickName, 1).show();
                                        return;
                                    }
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                } catch (Exception e) {
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(NetworkError error) {
                                if (RoomActivityUser.this.blockProgressDialog != null) {
                                    RoomActivityUser.this.blockProgressDialog.dismiss();
                                }
                                Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                            }
                        }) {
                            @Override
                            public Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("email", selectedMemberEmail);
                                params.put("roomid", RoomActivityUser.this.roomId);
                                params.put("regid", bluetoothRegId);
                                params.put("roomownername", RoomActivityUser.this.nickName);
                                params.put("roomname", RoomActivityUser.this.roomName);
                                params.put("blockstatus", "1");
                                params.put("blockeremail", RoomActivityUser.this.email);
                                params.put("blockeddevice", bluetoothDeviceAddress);
                                return params;
                            }
                        });
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } else if (v.getId() == this.blockedMembersViewId) {
            // Rows come from blockedMemberList here, so that list must match the blocked members
            // adapter's order.
            getMenuInflater().inflate(R.menu.blocked_members_menu, menu);
            menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem si) {
                    try {
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) si.getMenuInfo();
                        final String selectedMemberEmail = RoomActivityUser.this.blockedMemberList.get(info.position).getEmail();
                        final String bluetoothUserNickName = RoomActivityUser.this.blockedMemberList.get(info.position).getNickName();
                        final String bluetoothRegId = RoomActivityUser.this.blockedMemberList.get(info.position).getRegId();
                        final String bluetoothDeviceAddress = RoomActivityUser.this.blockedMemberList.get(info.position).getDeviceAddress();
                        // Unblocking reuses blockProgressDialog, the field the block actions also
                        // set. A response dismisses whatever dialog the field holds at that
                        // moment.
                        RoomActivityUser.this.blockProgressDialog = new ProgressDialog(RoomActivityUser.this);
                        RoomActivityUser.this.blockProgressDialog.setTitle(R.string.unblockMember);
                        RoomActivityUser.this.blockProgressDialog.setMessage(RoomActivityUser.this.getString(R.string.br_DialogSendingPleaseWait));
                        RoomActivityUser.this.blockProgressDialog.setCancelable(true);
                        RoomActivityUser.this.blockProgressDialog.setIndeterminate(true);
                        RoomActivityUser.this.blockProgressDialog.show();
                        NetworkSingleton.getInstance(RoomActivityUser.this.getApplicationContext()).getRequestQueue().add(new PostStringRequest(1, "https://api.chat-rooms.example/gcm_server_php/user_block_member_dev.php", new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (RoomActivityUser.this.blockProgressDialog != null) {
                                    RoomActivityUser.this.blockProgressDialog.dismiss();
                                }
                                try {
                                    JsonObject object = new JsonObject(response);
                                    if (object.getJsonObject("blockStatus").getString("qstatus").equals("success")) {
                                        // This notice names the acting user first and has no
                                        // parentheses. For own nickname A and member B it reads "A
                                        // ", the unblockMemberFrom text, then " B".
                                        RoomActivityUser.callSendMessage(RoomActivityUser.this, RoomActivityUser.this.nickName + " " + RoomActivityUser.this.getString(R.string.unblockMemberFrom) + " " + bluetoothUserNickName);
                                        Toast.makeText(RoomActivityUser.this, RoomActivityUser.this.getString(R.string.UnblockDoneUserRoom) + " " + bluetoothUserNickName, 1).show();
                                        return;
                                    }
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                } catch (Exception e) {
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(NetworkError error) {
                                if (RoomActivityUser.this.blockProgressDialog != null) {
                                    RoomActivityUser.this.blockProgressDialog.dismiss();
                                }
                                Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                            }
                        }) {
                            @Override
                            public Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("email", selectedMemberEmail);
                                params.put("roomid", RoomActivityUser.this.roomId);
                                params.put("regid", bluetoothRegId);
                                params.put("roomownername", RoomActivityUser.this.nickName);
                                params.put("roomname", RoomActivityUser.this.roomName);
                                // Same endpoint and fields as blocking. Only blockstatus "0"
                                // instead of "1" turns this into an unblock.
                                params.put("blockstatus", "0");
                                params.put("blockeremail", RoomActivityUser.this.email);
                                params.put("blockeddevice", bluetoothDeviceAddress);
                                return params;
                            }
                        });
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } else if (v.getId() == this.roomPortThree) {
            // Rows come from admins here, so that list must match this view's adapter order.
            getMenuInflater().inflate(R.menu.unassign_supervisor_menu, menu);
            menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem si) {
                    try {
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) si.getMenuInfo();
                        final String selectedMemberEmail = RoomActivityUser.this.admins.get(info.position).getEmail();
                        final String bluetoothUserNickName = RoomActivityUser.this.admins.get(info.position).getNickName();
                        RoomActivityUser.this.alertProgressDialog = new ProgressDialog(RoomActivityUser.this);
                        RoomActivityUser.this.alertProgressDialog.setTitle(R.string.unassignSupervisor);
                        RoomActivityUser.this.alertProgressDialog.setMessage(RoomActivityUser.this.getString(R.string.br_DialogSendingPleaseWait));
                        RoomActivityUser.this.alertProgressDialog.setCancelable(true);
                        RoomActivityUser.this.alertProgressDialog.setIndeterminate(true);
                        RoomActivityUser.this.alertProgressDialog.show();
                        NetworkSingleton.getInstance(RoomActivityUser.this.getApplicationContext()).getRequestQueue().add(new PostStringRequest(1, "https://api.chat-rooms.example/gcm_server_php/assign_supervisor_userrooms.php", new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (RoomActivityUser.this.alertProgressDialog != null && RoomActivityUser.this.alertProgressDialog.isShowing()) {
                                    RoomActivityUser.this.alertProgressDialog.dismiss();
                                }
                                try {
                                    JsonObject object = new JsonObject(response);
                                    if (object.getJsonObject("assignSuperVisor").getString("qstatus").equals("success")) {
                                        // Same notice shape as assignment, using the
                                        // isunassignedSuperVisor text.
                                        String message = "(" + bluetoothUserNickName + ") " + RoomActivityUser.this.getString(R.string.isunassignedSuperVisor);
                                        RoomActivityUser.callSendMessage(RoomActivityUser.this, message);
                                        return;
                                    }
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                } catch (Exception e) {
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(NetworkError error) {
                                if (RoomActivityUser.this.alertProgressDialog != null && RoomActivityUser.this.alertProgressDialog.isShowing()) {
                                    RoomActivityUser.this.alertProgressDialog.dismiss();
                                }
                                Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, 0).show();
                            }
                        }) {
                            @Override
                            public Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                // As in assignment, "email" is the acting user and "supervisor"
                                // the chosen one. Only assignmentstatus "0" on the same endpoint
                                // makes this an unassignment.
                                params.put("email", RoomActivityUser.this.email);
                                params.put("roomid", RoomActivityUser.this.roomId);
                                params.put("supervisor", selectedMemberEmail);
                                params.put("assignmentstatus", "0");
                                return params;
                            }
                        });
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        }
    }

}
