/*
 * Runs a per-book download queue and shows its progress as a growing list of coloured text lines.
 * At creation the fragment reads its argument flags and book ids, then builds a queue of task
 * names in which each book's tasks are followed by a "next" marker. runQueue takes one task at a
 * time: download tasks run on an AsyncTask background thread and, on success, post runQueue back
 * to the main-thread handler. Label updates are posted to that handler as well. curBookIdx,
 * isCanceled and _apiResult are shared between the threads, and the weakly held Delegate is told
 * once the queue drains without an error or cancellation.
 */
package com.obviren.erc0127;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.obviren.erc0127.common.Options;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.model.APIResult;
import com.obviren.erc0127.model.Book;
import com.obviren.erc0127.model.BookUserData;
import com.obviren.erc0127.model.PocketWord;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MTYDownloadFragment extends Fragment {
    /**
     * Callback for the screen that hosts the fragment; it must be set through setDelegate before
     * the queue empties or it is not called.
     */
    public interface Delegate {
        public void onDownloadComplete();
    }

    public static final String PARAM_isDownloadSentence = "1";
    public static final String PARAM_isDownloadUserData = "2";
    public static final String PARAM_isDownloadMedia    = "3";
    public static final String PARAM_BOOK_IDs           = "4";

    /**
     * Weak so the fragment never keeps its host alive.
     */
    private WeakReference<Delegate> delegate;
    private View                    rootView;
    private Handler                 handler;
    private TextView                curLabel;
    private boolean                 isDownloadSentence,
                                    isDownloadUserData,
                                    isDownloadMedia,
                                    isCanceled;
    private long[]                  bookIdArray;
    /**
     * Index into bookIdArray for the book whose tasks are running; only the "next" task advances
     * it.
     */
    private int                     curBookIdx;
    /**
     * Holds the first failed API result; a non-null value stops onComplete from notifying the
     * delegate.
     */
    private APIResult               _apiResult;
    private LinearLayout            textContainer;

    /**
     * Task names consumed from the head. For example, two books with sentences and media both
     * missing give [sentence, downloadMedia, next, sentence, downloadMedia, next].
     */
    private List<String>            _taskQueue = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view, parameters and queue are built only on the first call. Later calls detach the
        // kept view from container and return it, so the queue is never rebuilt or restarted.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.download, container, false);

            textContainer = rootView.findViewById(R.id.container);

            initParam();
            initQueue();

            // Created on the main thread, so every runnable posted to it can touch views.
            handler = new Handler();
            // Posted rather than run directly so the first label is added after the view has been
            // returned and attached.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runQueue();
                }
            });
        }
        else {
            container.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Never reset, so once the fragment stops, the queue ends at the next task boundary or
        // media read.
        isCanceled = true;
    }

    private void initParam() {
        Bundle bundle = getArguments();

        // Missing flags default to false, which means no task of that kind is queued.
        isDownloadSentence = bundle.getBoolean(PARAM_isDownloadSentence, false);
        isDownloadUserData = bundle.getBoolean(PARAM_isDownloadUserData, false);
        isDownloadMedia = bundle.getBoolean(PARAM_isDownloadMedia, false);
        bookIdArray = bundle.getLongArray(PARAM_BOOK_IDs);
    }

    private void initQueue() {
        MTYDataManager dataManager = MTYDataManager.getInstance(getContext());

        // Each book gets its tasks in a fixed order: sentence, then user data, then media, then
        // "next".
        for (long bookId : bookIdArray) {
            if (isDownloadSentence) {
                // Sentences are queued again when either the sentences or the book info are
                // missing locally.
                if (!dataManager.isBookSentenceDownloaded(bookId) || !dataManager.isBookInfoDownloaded(bookId)) {
                    _taskQueue.add("sentence");
                }
            }

            if (isDownloadUserData) {
                // User data is queued for every book, whatever is stored already.
                _taskQueue.add("bookUserData");
            }

            if (isDownloadMedia) {
                // Same file choice as downloadMedia, saved under its last path segment; false picks
                // the male audio file.
                SharedPreferences pref = getContext().getSharedPreferences(Options.PREFERENCES, Context.MODE_PRIVATE);
                boolean isWoman = pref.getBoolean("IS_WOMAN", false);

                Book book = dataManager.getBook(bookId);
                if (book != null) {
                    String fileName = book.getYoutube().endsWith(".mp4") ? book.getMedia() : (isWoman ? book.getAudioFileFemale() : book.getAudioFileMale());
                    // The last path segment is the local file name; with no slash, lastIndexOf
                    // returns -1 and the whole name is used.
                    if (!dataManager.hasFile(fileName.substring(fileName.lastIndexOf("/") + 1))) {
                        _taskQueue.add("downloadMedia");
                    }
                }
                else {
                    // An unknown book still gets a media task, so downloadMedia reports the
                    // missing book info instead of it being skipped silently.
                    _taskQueue.add("downloadMedia");
                }
            }

            _taskQueue.add("next");
        }
    }

    private void runQueue() {
        // An empty queue or a cancellation ends the run through onComplete.
        if (isCanceled || _taskQueue.size() <= 0) {
            onComplete();
            return;
        }

        String task = _taskQueue.get(0);
        // Removed before the task starts, so a task that reposts runQueue moves on to the next
        // entry.
        _taskQueue.remove(0);

        if ("sentence".equals(task)) {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    downloadSentence();
                    return null;
                }
            }.execute();
        }
        else if ("bookUserData".equals(task)) {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    downloadBookUserData();
                    return null;
                }
            }.execute();
        }
        else if ("downloadMedia".equals(task)) {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    downloadMedia();
                    return null;
                }
            }.execute();
        }
        else if ("next".equals(task)) {
            // Moves to the next book and posts runQueue instead of calling it, so a run of "next"
            // entries does not nest calls.
            curBookIdx ++;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runQueue();
                }
            });
        }
    }

    private void downloadSentence() {
        MTYDataManager dataManager = MTYDataManager.getInstance(getContext());

        publishProgressMsg("학습 문장 다운 : 진행중", true, false, false);

        String deviceId = dataManager.getDeviceId();
        // Blocking call; it is safe here because this runs inside an AsyncTask.
        APIResult res = dataManager.downloadBookSync(bookIdArray[curBookIdx], deviceId);

        if (res.isSuccess()) {
            Gson gson = new Gson();
            Book book = gson.fromJson((String) res.getData(), Book.class);
            // The parsed book is passed to both save methods, one after the other.
            dataManager.saveBook(book);
            dataManager.saveBookOnly(book);
            publishProgressMsg("학습 문장 다운 : 완료", false, true, false);

            // Continues the queue only on success.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runQueue();
                }
            });
        }
        else {
            // On failure runQueue is not posted again, so the remaining tasks stay in the queue
            // and onComplete is not reached.
            _apiResult = res;
            publishProgressMsg("학습 문장 다운 : 실패", false, true, true);
            publishProgressMsg(res.getErrorMessage(), true, true, true);
        }
    }

    private void downloadBookUserData() {
        MTYDataManager dataManager = MTYDataManager.getInstance(getContext());

        publishProgressMsg("학습 기록 다운 : 진행중", true, false, false);

        APIResult res = dataManager.getBookUserData(bookIdArray[curBookIdx]);
        if (res.isSuccess()) {
            int scrapCnt = 0,
                pocketCnt= 0;

            Gson gson = new Gson();
            BookUserData userData = gson.fromJson((String) res.getData(), BookUserData.class);

            // Null lists in the response are skipped; only inserts that return true are counted.
            if (userData.getScraps() != null) {
                for (BookUserData.UserScrap scrap : userData.getScraps()) {
                    if (dataManager.insertScrap(scrap.toSentence())) {
                        scrapCnt ++;
                    }
                }
            }

            if (userData.getPocketWords() != null) {
                for (PocketWord pocketWord : userData.getPocketWords()) {
                    if (dataManager.insertPocketWord(pocketWord)) {
                        pocketCnt ++;
                    }
                }
            }

            // For example, 3 scraps and 5 words inserted produce a completed line followed by two
            // count lines showing 3 and 5.
            publishProgressMsg(String.format("학습 기록 다운 : 완료\n - 스크랩: %d개\n - 단어장: %d개", scrapCnt, pocketCnt), false, true, false);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    runQueue();
                }
            });
        }
        else {
            _apiResult = res;
            publishProgressMsg("학습 기록 다운 : 실패", false, true, true);
            publishProgressMsg(res.getErrorMessage(), true, true, true);
        }
    }

    private void downloadMedia() {
        MTYDataManager dataManager = MTYDataManager.getInstance(getContext());

        SharedPreferences pref = getContext().getSharedPreferences(Options.PREFERENCES, Context.MODE_PRIVATE);
        boolean isWoman = pref.getBoolean("IS_WOMAN", false);

        // The book must already be stored locally, for example by an earlier sentence task in the
        // same queue.
        Book book = dataManager.getBook(bookIdArray[curBookIdx]);
        if (book == null) {
            publishProgressMsg("학습 음성 실패", true, true, true);
            publishProgressMsg("실패 사유 : 책 정보 없음", true, true, true);
            return;
        }
        String fileName = book.getYoutube().endsWith(".mp4") ? book.getMedia() : (isWoman ? book.getAudioFileFemale() : book.getAudioFileMale());

        // Relative audio paths are resolved against the configured file server
        if (!book.getYoutube().endsWith(".mp4") && !fileName.startsWith("http://") && !fileName.startsWith("https://")) {
            // The saved server prefix is joined to the name without adding a separator, so it must
            // end in a slash.
            String server = pref.getString("FILE_SERVER", "https://media.reading.example/audio/");
            fileName = String.format("%s%s", server, fileName);
        }

        String saveFileName = fileName.substring(fileName.lastIndexOf("/") + 1);

        publishProgressMsg("학습 음성 다운 : 진행중", true, false, false);
        // Any earlier copy is deleted so the new download starts from an empty file.
        getContext().deleteFile(saveFileName);

        try {
            FileOutputStream saveFile = getContext().openFileOutput(saveFileName, Context.MODE_PRIVATE);

            URL url = new URL(fileName);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // The size reported by the server, used only for the percentage.
            long fileLength = conn.getContentLength();
            InputStream in = conn.getInputStream();

            int bytesRead;
            byte[] buffer = new byte[1024];
            long total = 0;

            // Cancellation ends the loop between reads; the partial file is then removed.
            while ((bytesRead = in.read(buffer)) >= 0 && !isCanceled) {
                saveFile.write(buffer, 0, bytesRead);
                // Clamped so the count never exceeds the reported length. For example, with 2048
                // bytes reported, the first 1024-byte read shows 50.0%.
                total = Math.min(fileLength, total + bytesRead);

                float percent = total / (float)fileLength * 100;
                // Not new, so each update overwrites the same label line.
                publishProgressMsg(String.format("학습 음성 다운 : %.1f%%", percent), false, false, false);
            }

            saveFile.close();
            in.close();
            conn.disconnect();

            // Only a finished, uncancelled download continues the queue.
            if (!isCanceled) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        runQueue();
                    }
                });
            }
            else {
                getContext().deleteFile(saveFileName);
                publishProgressMsg("학습 음성 실패", false, true, true);
                publishProgressMsg("실패 사유 : 사용자 취소", true, true, true);
            }
        }
        catch (IOException e) {
            // a broken download leaves no file, so the next one fetches it again
            getContext().deleteFile(saveFileName);
            publishProgressMsg("학습 음성 실패", false, true, true);
            publishProgressMsg(String.format("실패 사유 : %s", e.getMessage()), true, true, true);
        }
    }

    private void onComplete() {
        // Posted so the check runs on the main thread after any label updates already queued.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // a download cut short by leaving the screen is not done
                if (_apiResult == null && !isCanceled && delegate != null && delegate.get() != null) {
                    delegate.get().onDownloadComplete();
                }
            }
        });
    }

    /**
     * isNew starts a new label, and otherwise the current one is rewritten. Red (error) takes
     * precedence over black (done), which takes precedence over blue (in progress).
     */
    private void publishProgressMsg(final String msg,
                                    final boolean isNew,
                                    final boolean isDone,
                                    final boolean isError) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isNew) {
                        curLabel = getLabel();
                        textContainer.addView(curLabel);
                    }

                    if (isError) {
                        curLabel.setTextColor(Color.RED);
                    }
                    else if (isDone) {
                        curLabel.setTextColor(Color.BLACK);
                    }
                    else {
                        curLabel.setTextColor(0xFF007BFF);
                    }

                    curLabel.setText(msg);
                }
                catch (Exception e) {}
            }
        });
    }

    private TextView getLabel() {
        TextView label = new TextView(getContext());
        // Full width, height wrapping the text, so labels stack down the LinearLayout.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(param);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setTextColor(Color.BLACK);
        return label;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }
}
