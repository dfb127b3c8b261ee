/*
 * Static helpers for views and dialogs: showing or hiding views found by id, setting text through
 * reflection, progress and alert dialogs, dp-to-pixel conversion and one shared YouTube player
 * view. The player is kept in ytPlayerView. getYTPlayerView creates it on first use and detaches
 * it from any old parent. removeYTPlayer detaches it and clears the field, so the next get builds
 * a new one.
 */
package com.obviren.erc0127.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.obviren.erc0127.R;
import com.obviren.erc0127.view.MTYYTPlayerView;

import java.lang.reflect.InvocationTargetException;

public class LayoutUtil {

    private static final String DEFAULT_LOADING_MESSAGE = "로딩중입니다.";

    /**
     * Built from the application context, so it does not keep alive the Activity that first asked
     * for it.
     */
    public static MTYYTPlayerView ytPlayerView;

    /**
     * Each visibility helper expects the id to exist under the parent; otherwise findViewById
     * returns null and the call throws NullPointerException.
     */
    public static void visible(int id, View parent){
        parent.findViewById(id).setVisibility(View.VISIBLE);
    }

    public static void visible(int id, Activity parentActivity){
        parentActivity.findViewById(id).setVisibility(View.VISIBLE);
    }

    public static void invisible(int id, Activity parentActivity){
        parentActivity.findViewById(id).setVisibility(View.INVISIBLE);
    }

    public static void invisible(int id, View parent){
        parent.findViewById(id).setVisibility(View.INVISIBLE);
    }

    public static void gone(int id, View parent){
        parent.findViewById(id).setVisibility(View.GONE);
    }

    public static void gone(int id, Activity parentActivity){
        parentActivity.findViewById(id).setVisibility(View.GONE);
    }

    /**
     * Returns the dialog, already showing, so the caller can dismiss it; a null message falls back
     * to the default.
     */
    public static ProgressDialog startLoading(Context context, String message){
        ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage((message == null) ? DEFAULT_LOADING_MESSAGE : message);
        progress.show();
        return progress;
    }

    /**
     * Scales by display density and truncates, e.g. 3 dp at density 1.5 is 4.5 and returns 4.
     */
    public static int getDipToPixel(int valueInDips, Context context){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)valueInDips, context.getResources().getDisplayMetrics());
    }

    /**
     * Finds a public setText(int) on the view's runtime class and passes resId as a string
     * resource id; views without that method are left unchanged.
     */
    public static void setText(int id, int resId, Activity parent){
        View view = parent.findViewById(id);
        try{
            view.getClass().getMethod("setText", int.class).invoke(view, resId);
        }catch(NoSuchMethodException e){

        }catch(InvocationTargetException e){

        }catch(IllegalAccessException e){

        }
    }

    public static void setText(int id, String text, Activity parent){
        View view = parent.findViewById(id);
        try{
            view.getClass().getMethod("setText", CharSequence.class).invoke(view, text);
        }catch(NoSuchMethodException e){

        }catch(InvocationTargetException e){

        }catch(IllegalAccessException e){

        }
    }

    public static void confirm(Context context, String title, String message, String buttonName){
        LayoutUtil.confirm(context, title, message, buttonName, null);
    }

    /**
     * Exceptions while building or showing the dialog are swallowed; a null listener makes the
     * button only close it.
     */
    public static void confirm(Context context, String title, String message, String buttonName, DialogInterface.OnClickListener onClickListener){
        try{
            new AlertDialog.Builder(context)
                    .setTitle(title).setMessage(message).setPositiveButton(buttonName, onClickListener).show();
        }catch(Exception e){
        }
    }

    /**
     * Empty title, with the confirm string resource as the only button.
     */
    public static void complain(Context context, String message){
        LayoutUtil.confirm(context, "", message, context.getString(R.string.confirm));
    }

    public static MTYYTPlayerView getYTPlayerView(Context context){
        if(LayoutUtil.ytPlayerView == null){
            LayoutUtil.ytPlayerView = new MTYYTPlayerView(context.getApplicationContext());
            LayoutUtil.ytPlayerView.initView();
        }

        // A view that has a parent cannot be added to another ViewGroup, so it is detached first;
        // if removal throws, a fresh player replaces it.
        if(LayoutUtil.ytPlayerView.getParent() != null){
             try{
                 ((ViewGroup) LayoutUtil.ytPlayerView.getParent()).removeView(LayoutUtil.ytPlayerView);
             }catch(Exception e){
                 LayoutUtil.ytPlayerView = new MTYYTPlayerView(context.getApplicationContext());
                 LayoutUtil.ytPlayerView.initView();
             }
        }
        return LayoutUtil.ytPlayerView;
    }

    public static void removeYTPlayer(){
        if(LayoutUtil.ytPlayerView != null && LayoutUtil.ytPlayerView.getParent() != null){
            try{
                ((ViewGroup) LayoutUtil.ytPlayerView.getParent()).removeView(ytPlayerView);
            }catch(Exception e){}
        }

        LayoutUtil.ytPlayerView = null;
    }

}
