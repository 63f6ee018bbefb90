package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.textfield.TextInputEditText;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.HttpRequest;
import unnamed.HttpRequestQueue;
import unnamed.HttpResponse;
import unnamed.JsonData;
import unnamed.RequestQueueHolder;
import unnamed.RetrySettings;
import unnamed.TextHelper;
import unnamed.TextRequest;
import unnamed.TextToSpeak;

public class ChatActivityFragment extends AppCompatActivity implements
        MessagesFragment.OnFragmentInteractionListener, View.OnClickListener {

    public String partnerEmail, partnerName, partnerAge;
    public String senderEmail, callerName;
    public TextView statusView;
    public MediaRecorder mediaRecorder = null;
    public InterstitialAd interstitialAd2;
    public TextToSpeak textToSpeak;
    public Context appContext;
    public String destRegID, latitude, longitude, deviceId2;
    public ProgressDialog loadingDialog;

    public AlertDialog alertDialog2;
    public CopyOnWriteArrayList<String> adminEmails;

    public int maxAttempts = 100;

    public int avatarSize = 250;
    public int dialogWidth = 500;

    public final BroadcastReceiver regIdReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            callerRegID = intent.getStringExtra("regid");
        }
    };

    public final void unregisterReceivers() {
        unregisterReceiver(chatReceiver);
        unregisterReceiver(updateReceiver);
        unregisterReceiver(regIdReceiver);
        unregisterReceiver(noticeReceiver);
        unregisterReceiver(stateReceiver);
    }

    public final void blockUser() {

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setTitle(getResources().getString(R.string.LoadingNow));
        loadingDialog.setMessage(this.getResources().getString(R.string.CA_waiting));
        loadingDialog.setCancelable(false);
        loadingDialog.setIndeterminate(true);
        loadingDialog.show();

        HttpRequestQueue rq = RequestQueueHolder.getInstance(getApplicationContext()).getRequestQueue();
        final String urll = "https://chat-backend.example/gcm_server_php/block_user_dev_Mod.php";
        TextRequest strRequest = new TextRequest(1,
                urll, new HttpResponse.Listener<String>() {

            @Override
            public void onResponse(String response) {

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                try {

                    if (!TextUtils.isEmpty(response)) {

                        JsonData jsonObject = new JsonData(response);
                        JsonData childObject = jsonObject.getObject("blockStatus");
                        String blockQstatus = childObject.getString("qstatus");

                        if (blockQstatus.equals("success")) {


                            // remove the user from the blocked table
                            ContentResolver cr = getContentResolver();
                            cr.delete(DataProvider.Blockeduri, "blockedemail = ? ",
                                    new String[]{TextHelper.prepare(partnerEmail)});


                            String message = callerName + " " + getString(R.string.unblockMemberFrom)
                                    + " " + partnerName;
                            sendChatMessage(ChatActivityFragment.this, message);

                        } else {

                            Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                        }

                    } else {

                        Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {

                    Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                }
            }
        }, (HttpResponse.ErrorListener) error -> {

            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
        }) {
            @Override
            public Map<String, String> getParams() {

                Map<String, String> p = new HashMap<>();
                p.put("blocker_email", senderEmail);
                p.put("blocked_email", partnerEmail);
                p.put("regid", destRegID);
                p.put("blockername", callerName);
                p.put("blockstatus", "0");
                p.put("deviceid", deviceId2);

                return p;
            }
        };
        rq.add(strRequest);
    }

    public final void deleteConversation() {

        Thread T = new Thread(() -> {

            ContentResolver cv = ChatActivityFragment.this.getContentResolver();
            cv.delete(DataProvider.MessagesUri,
                    "(senderEmail = ? or receiverEmail= ? )  AND type in (1,3,5,7,9) AND msgstatus = 0 ",
                    new String[]{partnerEmail, partnerEmail});
        });
        T.start();
    }

    public final void showCreditTransferDialog() {

        AlertDialog.Builder dd = new AlertDialog.Builder(ChatActivityFragment.this, R.style.MyDialogTheme);
        LayoutInflater layoutInflater = getLayoutInflater();
        View viewLayout = layoutInflater.inflate(R.layout.add_credit, null);

        final TextInputEditText ed_bulksAmount = viewLayout.findViewById(R.id.ed_BulksAmount);
        final TextInputEditText ed_IMAGECredit = viewLayout.findViewById(R.id.ed_ImageCredit);
        final TextInputEditText ed_VideoCredit = viewLayout.findViewById(R.id.ed_VideoCredit);
        final TextInputEditText ed_AudioCredit = viewLayout.findViewById(R.id.ed_AudioCredit);

        dd.setView(viewLayout).setPositiveButton(R.string.unitTransfer, (dialog, which) -> {

            String eBulksAmLever = ed_bulksAmount.getText().toString().trim();
            final String bulksAmnt = TextUtils.isEmpty(eBulksAmLever) ? "0" : eBulksAmLever;

            String eIMAGECredit = ed_IMAGECredit.getText().toString().trim();
            final String imgAmnt = TextUtils.isEmpty(eIMAGECredit) ? "0" : eIMAGECredit;

            String eVideoCredit = ed_VideoCredit.getText().toString().trim();
            final String vidAmnt = TextUtils.isEmpty(eVideoCredit) ? "0" : eVideoCredit;

            String eAudioCredit = ed_AudioCredit.getText().toString().trim();
            final String audAmnt = TextUtils.isEmpty(eAudioCredit) ? "0" : eAudioCredit;

            setCreditTransferDialog(ChatActivityFragment.this, new ProgressDialog(ChatActivityFragment.this));
            getCreditTransferDialog(ChatActivityFragment.this).setTitle(this.getResources().getString(R.string.transferringPrmpt));
            getCreditTransferDialog(ChatActivityFragment.this).setMessage(this.getResources().getString(R.string.CA_waiting));
            getCreditTransferDialog(ChatActivityFragment.this).setCancelable(true);
            getCreditTransferDialog(ChatActivityFragment.this).setIndeterminate(true);
            getCreditTransferDialog(ChatActivityFragment.this).show();

            HttpRequestQueue requstQ = RequestQueueHolder.getInstance(this.getApplicationContext()).getRequestQueue();
            final String url = "https://chat-backend.example/gcm_server_php/unitTransfer.php";

            HttpRequest<String> sq = new TextRequest(1, url,
                    new HttpResponse.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            if (getCreditTransferDialog(ChatActivityFragment.this) != null
                                    && getCreditTransferDialog(ChatActivityFragment.this).isShowing()) {
                                getCreditTransferDialog(ChatActivityFragment.this).dismiss();
                            }

                            try {

                                if (!TextUtils.isEmpty(response)) {

                                    JsonData jsonObject = new JsonData(response);
                                    JsonData JsonObj = jsonObject.getObject("transferResponse");

                                    try {

                                        String bulkResponse = JsonObj.getString("bulkResponse");
                                        String imgResponse = JsonObj.getString("imgResponse");
                                        String vidResponse = JsonObj.getString("vidResponse");
                                        String audResponse = JsonObj.getString("audResponse");

                                        String transferMessage = callerName + " " + ChatActivityFragment.this.getString(R.string.transeferd);
                                        String showToastBulk;
                                        String showToastImg;
                                        String showToastVid;
                                        String showToastAud;

                                        boolean bulkS = false, imgS = false, vidS = false, audS = false;

                                        if (bulkResponse.equals("success")) {
                                            bulkS = true;
                                            showToastBulk = getString(R.string.successBulkTransfer);
                                            transferMessage = transferMessage + " " + ChatActivityFragment.this.getString(R.string.bulksP);
                                        } else
                                            showToastBulk = getString(R.string.failBulkTransfer);

                                        if (imgResponse.equals("success")) {
                                            imgS = true;
                                            showToastImg = getString(R.string.successImgTransfer);
                                            if (bulkS)
                                                transferMessage = transferMessage + "," + ChatActivityFragment.this.getString(R.string.imageP);
                                            else
                                                transferMessage = transferMessage + " " + ChatActivityFragment.this.getString(R.string.imageP);

                                        } else
                                            showToastImg = getString(R.string.failImgTransfer);


                                        if (vidResponse.equals("success")) {
                                            vidS = true;
                                            showToastVid = getString(R.string.successVidTransfer);
                                            if (bulkS || imgS)
                                                transferMessage = transferMessage + "," + ChatActivityFragment.this.getString(R.string.vidP);
                                            else
                                                transferMessage = transferMessage + " " + ChatActivityFragment.this.getString(R.string.vidP);
                                        } else
                                            showToastVid = getString(R.string.failVidTransfer);


                                        if (audResponse.equals("success")) {
                                            audS = true;
                                            showToastAud = getString(R.string.successAudTransfer);
                                            if (bulkS || imgS || vidS)
                                                transferMessage = transferMessage + "," + ChatActivityFragment.this.getString(R.string.audP);
                                            else
                                                transferMessage = transferMessage + " " + ChatActivityFragment.this.getString(R.string.audP);
                                        } else
                                            showToastAud = getString(R.string.failAudTransfer);


                                        if (bulkS || imgS || vidS || audS) {
                                            transferMessage = transferMessage + " " + ChatActivityFragment.this.getString(R.string.forYou);
                                            sendChatMessage(ChatActivityFragment.this, transferMessage);
                                        }

                                        String doneTransMesg = showToastBulk + "\n" + showToastImg + "\n"
                                                + showToastVid + "\n" + showToastAud;

                                        ChatActivityFragment.this.showMessageDialog(doneTransMesg);

                                        getBalances(ChatActivityFragment.this);

                                    } catch (Exception e) {

                                        Toast.makeText(ChatActivityFragment.this, R.string.errorInTransfer, Toast.LENGTH_LONG).show();
                                    }

                                } else {

                                    Toast.makeText(ChatActivityFragment.this, R.string.errorInTransfer, Toast.LENGTH_LONG).show();
                                }

                            } catch (Exception e) {

                                Toast.makeText(ChatActivityFragment.this, R.string.errorInTransfer, Toast.LENGTH_LONG).show();
                            }

                        }
                    }, (HttpResponse.ErrorListener) error -> {

                if (getCreditTransferDialog(ChatActivityFragment.this) != null
                        && getCreditTransferDialog(ChatActivityFragment.this).isShowing()) {
                    getCreditTransferDialog(ChatActivityFragment.this).dismiss();
                }

                Toast.makeText(ChatActivityFragment.this, R.string.errorInTransfer, Toast.LENGTH_LONG).show();

            }) {
                @Override
                public Map<String, String> getParams() {

                    Map<String, String> p = new HashMap<>();
                    p.put("transferor", senderEmail);
                    p.put("transferee", partnerEmail);
                    p.put("bulkAmnt", bulksAmnt);
                    p.put("imgAmnt", imgAmnt);
                    p.put("vidAmnt", vidAmnt);
                    p.put("audAmnt", audAmnt);
                    return p;
                }
            };

            sq.setRetryPolicy(new RetrySettings(GCMIntentService.requestTimeoutMs,
                    1,
                    1.0F));
            sq.setShouldCache(false);
            requstQ.add(sq);

        }).setNegativeButton(R.string.subscription_prompt_cancel, (dialog, which) -> dialog.dismiss());

        AlertDialog ad = dd.create();
        ad.show();

    }

    public final void showBlockDialog() {

        if (adminEmails.contains(senderEmail)) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(ChatActivityFragment.this, R.style.MyDialogTheme);
            dialog.setMessage(getResources().getString(R.string.DialogGeneralBlock) + " (" + partnerName + ") ?")
                    .setTitle(getResources().getString(R.string.generalBlockMember))
                    .setCancelable(true)
                    .setPositiveButton(getResources()
                            .getString(R.string.DialogDeleteYourProfilePicYes), (dialogInterface, id) -> {

                        setBlockingDialog(ChatActivityFragment.this, new ProgressDialog(ChatActivityFragment.this));
                        getBlockingDialog(ChatActivityFragment.this).setTitle(R.string.blockingnow);
                        getBlockingDialog(ChatActivityFragment.this).setMessage(getString(R.string.br_DialogSendingPleaseWait));
                        getBlockingDialog(ChatActivityFragment.this).setCancelable(true);
                        getBlockingDialog(ChatActivityFragment.this).setIndeterminate(true);
                        getBlockingDialog(ChatActivityFragment.this).show();

                        HttpRequestQueue rq = RequestQueueHolder.getInstance(getApplicationContext()).getRequestQueue();
                        final String urll = "https://chat-backend.example/gcm_server_php/block_in_rc_deviceid.php";
                        TextRequest strRequest = new TextRequest(1,
                                urll, new HttpResponse.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (getBlockingDialog(ChatActivityFragment.this) != null) {
                                    getBlockingDialog(ChatActivityFragment.this).dismiss();
                                }
                                if (!TextUtils.isEmpty(response)) {

                                    if (!response.endsWith("success")) {

                                        AlertDialog.Builder dialog = new AlertDialog.Builder(ChatActivityFragment.this, R.style.MyDialogTheme);
                                        dialog.setMessage(ChatActivityFragment.this.getResources().
                                                getString(R.string.blocksomethingWrong))
                                                .setTitle(ChatActivityFragment.this.getResources().
                                                        getString(R.string.blockTitle))
                                                .setCancelable(false)
                                                .setPositiveButton(ChatActivityFragment.this.getResources()
                                                        .getString(R.string.OK), (dialog1, id) -> {
                                            if (dialog1 != null) {
                                                try {
                                                    dialog1.dismiss();
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                        AlertDialog alert = dialog.create();
                                        alert.show();

                                    } else {
                                        Toast.makeText(ChatActivityFragment.this,
                                                ChatActivityFragment.this.getString(R.string.blockDoneUserRoom) + " " + partnerName,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }, (HttpResponse.ErrorListener) error -> {
                            if (getBlockingDialog(ChatActivityFragment.this) != null) {
                                getBlockingDialog(ChatActivityFragment.this).dismiss();
                            }

                            AlertDialog.Builder builder2 = new AlertDialog.Builder(ChatActivityFragment.this, R.style.MyDialogTheme);
                            builder2.setMessage(ChatActivityFragment.this.getResources().
                                    getString(R.string.blocksomethingWrong))
                                    .setTitle(ChatActivityFragment.this.getResources().
                                            getString(R.string.blockTitle))
                                    .setCancelable(false)
                                    .setPositiveButton(ChatActivityFragment.this.getResources()
                                            .getString(R.string.OK), (dialog1, which) -> {
                                if (dialog1 != null) {
                                    try {
                                        dialog1.dismiss();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            AlertDialog alert = builder2.create();
                            alert.show();
                        }) {
                            @Override
                            public Map<String, String> getParams() {

                                Map<String, String> p = new HashMap<>();
                                p.put("blockeremail", senderEmail);
                                p.put("email", partnerEmail);
                                p.put("regid", destRegID);
                                p.put("blockstatus", "1");
                                p.put("deviceid", deviceId2);
                                return p;
                            }
                        };
                        rq.add(strRequest);
                    })
                    .setNegativeButton(getResources()
                            .getString(R.string.CA_DeleteConversationNO), (dialog12, id) -> dialog12.cancel());
            alertDialog2 = dialog.create();
            alertDialog2.show();

        } else
            Toast.makeText(this, R.string.adminuseonly, Toast.LENGTH_LONG).show();
    }

}
