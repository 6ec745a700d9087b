/*
 * Builds and shows the app's AlertDialogs and converts dp to pixels. Progress dialogs and the
 * title-plus-message image dialogs inflate a custom layout, set its text views to
 * SETTING.TYPE_FACE_LIGHT and clear the window background so only the layout's own drawing shows.
 * The image dialogs close on a tap of their linearMain view. The Bluetooth-disconnect dialog
 * copies SETTING.DEVICE_NAME into SETTING.CONN_FAILED_DEVICE and, on confirm or cancel, restarts
 * MainActivity in a fresh task. Views looked up through a dialog itself are fetched after its
 * show() step, since the dialog installs its content then.
 */
package com.cynorix.bmw_evcharger.tool;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.ui.MainActivity;

public class LayoutHelper {

    /**
     * Scales dp by the current display density. For example, 16 dp at a density of 2.0 gives 32.0
     * px. The result is a float and is not rounded.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Shows a progress dialog that the back key can cancel, with no dismiss listener.
     */
    public static AlertDialog showDialogProgress (Context context, String strMessage) {
        return showDialogProgress(context, strMessage, true);
    }
    /**
     * Delegates with no dismiss listener.
     */
    public static AlertDialog showDialogProgress (Context context, String strMessage, boolean cancelable) {
        return showDialogProgress(context, strMessage, cancelable, null);
    }
    /**
     * Builds, shows and returns a progress dialog, which the caller keeps to close later, for
     * example through closeDialogProgress. Taps outside never close it; cancelable only decides
     * whether the back key can.
     */
    public static AlertDialog showDialogProgress (Context context, String strMessage, boolean cancelable, DialogInterface.OnDismissListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialog_view = inflater.inflate(R.layout.dialog_alert_progress, null);
        TextView textView = (TextView) dialog_view.findViewById(R.id.txLine1);
        textView.setText(strMessage);
        textView.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialog_view);
        AlertDialog dialog = builder.create();
        // A transparent window background leaves only what dialog_alert_progress itself draws
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(cancelable);
        // The listener also runs after a back-key cancel, since cancelling a dialog dismisses it.
        if (listener != null) {
            dialog.setOnDismissListener(listener);
        }
        dialog.show();
        return dialog;
    }
    /**
     * Same setup as showDialogProgress, but show() is not called, so the caller must show the
     * returned dialog itself.
     */
    public static AlertDialog showDialogProgress_wo_show (Context context, String strMessage, boolean cancelable, DialogInterface.OnDismissListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialog_view = inflater.inflate(R.layout.dialog_alert_progress, null);
        TextView textView = (TextView) dialog_view.findViewById(R.id.txLine1);
        textView.setText(strMessage);
        textView.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialog_view);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(cancelable);
        if (listener != null) {
            dialog.setOnDismissListener(listener);
        }
        return dialog;
    }
    /**
     * A null dialog is ignored, so callers may pass a reference that was never set.
     */
    public static void closeDialogProgress (AlertDialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    /**
     * Warning dialog with no dismiss listener. As in the four-argument form, the context must be
     * an Activity.
     */
    static public void showDialogWarning (final Context context, String strTitle, String strMessage) {
        showDialogWarning(context, strTitle, strMessage, null);
    }
    /**
     * Shows a title-and-message dialog from dialog_alert_image, leaving the layout's own image
     * unchanged. It closes on a tap of linearMain or on the back key, and either way runs any
     * dismiss listener.
     */
    static public void showDialogWarning (final Context context, String strTitle, String strMessage, DialogInterface.OnDismissListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialog_view = inflater.inflate(R.layout.dialog_alert_image, null);
        TextView textView1 = (TextView) dialog_view.findViewById(R.id.txLine1);
        textView1.setText(strTitle);
        textView1.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        TextView textView2 = (TextView) dialog_view.findViewById(R.id.txLine2);
        textView2.setText(strMessage);
        textView2.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialog_view);

        final AlertDialog dialog_waring = builder.create();
        dialog_waring.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (listener != null) {
            dialog_waring.setOnDismissListener(listener);
        }
        // The cast needs an Activity context or throws ClassCastException. While the activity is
        // finishing the dialog is not shown, so its content may not be installed; the null check
        // on linearMain below covers that case.
        if (!((Activity)context).isFinishing()) {
            dialog_waring.show();
        }
        // Fetched through the dialog after show(), because the custom view joins the dialog's
        // window only then. The tap handler makes the whole layout act as a close button.
        LinearLayout linearMain = (LinearLayout) dialog_waring.findViewById(R.id.linearMain);
        if (linearMain != null) {
            linearMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("", "LayoutHelper, showDialogWarning, linear layout onClick");
                    dialog_waring.dismiss();
                }
            });
        }

    }


    /**
     * Same dialog as showDialogWarning, but it returns the dialog so the caller can dismiss or
     * inspect it later. The returned dialog stays unshown if the activity was finishing.
     */
    static public AlertDialog showDialogWarningWithDialog (final Context context, String strTitle, String strMessage, DialogInterface.OnDismissListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialog_view = inflater.inflate(R.layout.dialog_alert_image, null);

        TextView textView1 = (TextView) dialog_view.findViewById(R.id.txLine1);
        textView1.setText(strTitle);
        textView1.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        TextView textView2 = (TextView) dialog_view.findViewById(R.id.txLine2);
        textView2.setText(strMessage);
        textView2.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialog_view);

        final AlertDialog dialog_waring = builder.create();
        dialog_waring.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (listener != null) {
            dialog_waring.setOnDismissListener(listener);
        }
        if (!((Activity)context).isFinishing()) {
            dialog_waring.show();
        }
        LinearLayout linearMain = (LinearLayout) dialog_waring.findViewById(R.id.linearMain);
        if (linearMain != null) {
            linearMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("", "LayoutHelper, showDialogWarning, linear layout onClick");
                    dialog_waring.dismiss();
                }
            });
        }
        // Returned whether or not it was shown; callers can use isShowing() to tell.
        return dialog_waring;
    }



    /**
     * Note variant of the image dialog: it swaps in img_note and shows the dialog without casting
     * the context or checking the activity state.
     */
    static public void showDialogNote (final Context context, String strTitle, String strMessage, DialogInterface.OnDismissListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialog_view = inflater.inflate(R.layout.dialog_alert_image, null);
        ImageView imageView1 = (ImageView) dialog_view.findViewById(R.id.imgImage1);
        imageView1.setImageResource(R.drawable.img_note);

        TextView textView1 = (TextView) dialog_view.findViewById(R.id.txLine1);
        textView1.setText(strTitle);
        textView1.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        TextView textView2 = (TextView) dialog_view.findViewById(R.id.txLine2);
        textView2.setText(strMessage);
        textView2.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialog_view);

        final AlertDialog dialog_waring = builder.create();
        dialog_waring.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (listener != null) {
            dialog_waring.setOnDismissListener(listener);
        }
        dialog_waring.show();
        // Looked up after show(), as in showDialogWarning. A tap anywhere on linearMain dismisses
        // the note and runs any listener.
        LinearLayout linearMain = (LinearLayout) dialog_waring.findViewById(R.id.linearMain);
        if (linearMain != null) {
            linearMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("", "LayoutHelper, showDialogWarning, linear layout onClick");
                    dialog_waring.dismiss();
                }
            });
        }

    }



    /**
     * Success dialog without a dismiss listener.
     */
    public static void showDialogSuccessfully (final Context context, String strTitle, String strMessage) {
        showDialogSuccessfully(context, strTitle, strMessage, null);
    }
    /**
     * Success variant of the image dialog, using img_complete. It shows at once and closes on a
     * tap of linearMain, which also runs any dismiss listener.
     */
    public static void showDialogSuccessfully (final Context context, String strTitle, String strMessage, DialogInterface.OnDismissListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialog_view = inflater.inflate(R.layout.dialog_alert_image, null);
        ImageView imageView1 = (ImageView) dialog_view.findViewById(R.id.imgImage1);
        imageView1.setImageResource(R.drawable.img_complete);

        TextView textView1 = (TextView) dialog_view.findViewById(R.id.txLine1);
        textView1.setText(strTitle);
        textView1.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        TextView textView2 = (TextView) dialog_view.findViewById(R.id.txLine2);
        textView2.setText(strMessage);
        textView2.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialog_view);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (listener != null) {
            dialog.setOnDismissListener(listener);
        }
        dialog.show();
        // Same post-show lookup and tap-to-close handler as the other image dialogs.
        LinearLayout linearMain = (LinearLayout) dialog.findViewById(R.id.linearMain);
        if (linearMain != null) {
            linearMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("", "LayoutHelper, showDialogWarning, linear layout onClick");
                    dialog.dismiss();
                }
            });
        }
    }


    /**
     * Tells the user the Bluetooth link dropped and sends them back to MainActivity. Both the OK
     * button and a cancel, by back key or outside tap, start it.
     */
    static public void showBluetoothDisconnect(final Context context) {
        // Records the current device name as the failed one before the dialog appears, so it is
        // set even if the user never answers.
        SETTING.CONN_FAILED_DEVICE = SETTING.DEVICE_NAME;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(StringHelper.getString(R.string.error_bt_disconnect))
                .setPositiveButton(StringHelper.getString(R.string.error_bt_disconnect_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setClass(context, MainActivity.class);
                        // NEW_TASK together with CLEAR_TASK ends every activity in the current
                        // task before MainActivity starts, so back navigation cannot return to an
                        // earlier screen. NEW_TASK also lets a non-Activity context start it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Same restart as the OK button, so dismissing by cancel leads to the same screen.
                Intent intent = new Intent();
                intent.setClass(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        });
        AlertDialog dialog = builder.create();
        // Outside taps count as a cancel, which reaches the cancel listener above and so also
        // restarts MainActivity.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The message view exists only after show(), so the typeface is applied here rather than
        // before showing.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
    }
    /**
     * Same dialog as showBluetoothDisconnect, but it is returned unshown and still writes
     * CONN_FAILED_DEVICE when built. The touch-outside setting and message typeface are left at
     * their defaults.
     */
    static public AlertDialog showBluetoothDisconnect_wo_show(final Context context) {
        SETTING.CONN_FAILED_DEVICE = SETTING.DEVICE_NAME;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(StringHelper.getString(R.string.error_bt_disconnect))
                .setPositiveButton(StringHelper.getString(R.string.error_bt_disconnect_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setClass(context, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Intent intent = new Intent();
                intent.setClass(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        });
        return builder.create();
    }


    /**
     * Two-button dialog with no cancel listener, where outside taps do nothing.
     */
    static public void showAlertDialogWithButton(Context context, String message, String positiveText, DialogInterface.OnClickListener positiveClick, String negativeText, DialogInterface.OnClickListener negativeClick) {
        showAlertDialogWithButton(context, message, positiveText, positiveClick, negativeText, negativeClick, null);
    }
    /**
     * Passes cancelable as false, so outside taps are ignored and only the back key can cancel and
     * reach cancelListener.
     */
    static public void showAlertDialogWithButton(Context context, String message, String positiveText, DialogInterface.OnClickListener positiveClick, String negativeText, DialogInterface.OnClickListener negativeClick, DialogInterface.OnCancelListener cancelListener) {
        showAlertDialogWithButton(context, message, positiveText, positiveClick, negativeText, negativeClick, cancelListener, false);
    }
    /**
     * Builds and shows a message dialog with two caller-supplied buttons. A button with a null
     * click listener still closes the dialog when pressed.
     */
    static public void showAlertDialogWithButton(Context context, String message, String positiveText, DialogInterface.OnClickListener positiveClick, String negativeText, DialogInterface.OnClickListener negativeClick, DialogInterface.OnCancelListener cancelListener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setPositiveButton(positiveText, positiveClick)
                .setNegativeButton(negativeText, negativeClick)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        // Here cancelable only governs outside taps. The dialog stays cancelable by the back key,
        // which calls cancelListener when one is given.
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
        // The typeface is set after show() because android.R.id.message is created when the dialog
        // is shown.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
    }

}
