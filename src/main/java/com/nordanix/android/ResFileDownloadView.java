/*
 * Guides the user to a verified copy of the resource file, then hands over to
 * GameLet.instance.startGame. init reads the saved resume status, picks the phone-memory or
 * SD-card file names, and opens one of three prompts. Every prompt records itself in m_prompt, so
 * the one onClick handler knows which question a button answers. A download or checksum runs on a
 * new thread through runStep, and its error string comes back to stepFinished on the UI thread,
 * which either chains the next step or shows a failure prompt. The game starts only once the
 * checksum step returns no error.
 */
package com.nordanix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

/**
 * The resource screen: downloads the resource file to phone memory or the SD card, resumes or
 * restarts an interrupted download, verifies the file, and plays or deletes it once it is there.
 * The download and the check run on a worker thread and report back on the UI thread.
 */
public class ResFileDownloadView extends View implements DialogInterface.OnClickListener
{
    /**
     * Set in init rather than the constructor, so it stays null until init has run.
     */
    public static ResFileDownloadView instance = null;

    // The prompt on screen decides what its buttons do
    public static final int PROMPT_DOWNLOAD = 1;
    public static final int PROMPT_NO_SD_CARD = 2;
    public static final int PROMPT_RESUME = 3;
    public static final int PROMPT_RESTART_CONFIRM = 4;
    public static final int PROMPT_PLAY_OR_DELETE = 5;
    public static final int PROMPT_DELETE_CONFIRM = 6;
    public static final int PROMPT_FAILED = 7;

    // What the view draws
    public static final int STATE_IDLE = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_VERIFYING = 2;

    // Download state, shared with GluUtil.downloadResourceFile and dlstatus.dat
    public boolean m_usesAltSDCardPath = false;
    public String m_downloadFilename = null;
    public String m_tempFilename = null;
    public int m_bytesDownloaded = 0;
    public volatile boolean m_downloadCancelled = false;
    public boolean m_downloadInterrupted = false;

    private int m_prompt = 0;
    private int m_state = STATE_IDLE;
    private int m_width = 1;
    private int m_height = 1;
    private Paint m_textPaint = null;

    public ResFileDownloadView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void init(int width, int height)
    {
        instance = this;
        m_width = width;
        m_height = height;
        m_textPaint = new Paint();
        m_textPaint.setAntiAlias(true);
        m_textPaint.setColor(Color.WHITE);
        m_textPaint.setTextAlign(Paint.Align.CENTER);
        m_textPaint.setTextSize(GluUtil.factorRelativeToG1(16));
        setFocusable(true);
        setFocusableInTouchMode(true);

        GluUtil.loadDownloadResumeStatus();
        // The flag depends only on the alternate file existing. The next call picks SD-card names
        // only when the phone-memory file is absent and the SD-card file exists, so with both
        // present, or neither, the phone-memory names are used.
        m_usesAltSDCardPath = new File(GluUtil.getAltSDCardFilename()).exists();
        // A partial file lies in phone memory or on the SD card
        setFileNames(!new File(GluUtil.getDiskFilename()).exists() && new File(GluUtil.getSDCardFilename()).exists());

        // An interrupted download whose partial file is still there wins over a complete file.
        // Otherwise an existing resource file gives the play-or-delete prompt, and with nothing on
        // disk the user is asked where to download.
        if (m_downloadInterrupted && new File(m_downloadFilename).exists())
            showResumePrompt();
        else if (GluUtil.resFileExists())
            showPlayOrDeletePrompt("");
        else
            showDownloadPrompt("");
    }

    private void setFileNames(boolean sdCard)
    {
        // One flag picks both names, so the file and its temp file always sit in the same storage.
        m_downloadFilename = sdCard ? GluUtil.getSDCardFilename() : GluUtil.getDiskFilename();
        m_tempFilename = sdCard ? GluUtil.getTempSDCardFilename() : GluUtil.getTempDiskFilename();
    }

    //
    // Prompts, built the way GameRenderer builds its dialog
    //
    private void showPrompt(int prompt, String message, int positive, int neutral, int negative)
    {
        // Recorded before the dialog opens, because onClick reads it to route the button. Each new
        // prompt replaces the previous value.
        m_prompt = prompt;
        // Built on the activity rather than this view's context.
        AlertDialog dialog = (new AlertDialog.Builder(GameLet.instance)).create();
        dialog.setTitle(GluUtil.getString(R.string.app_name));
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, GluUtil.getString(positive), this);
        // Passing 0 leaves out the middle button; only the download prompt passes one, for the SD
        // card.
        if (neutral != 0)
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, GluUtil.getString(neutral), this);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, GluUtil.getString(negative), this);
        dialog.show();
    }

    private void showDownloadPrompt(String before)
    {
        // The before text lets deleteResFile put its outcome message, followed by a blank line,
        // ahead of the usual question.
        showPrompt(PROMPT_DOWNLOAD, before + String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT),
                GluUtil.getMegabyteString(GameLet.RES_FILE_SIZE_TO_USE)),
                R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY, R.string.IDS_DOWNLOAD_OPTION_SD_CARD, R.string.IDS_EXIT);
    }

    private void showResumePrompt()
    {
        showPrompt(PROMPT_RESUME, GluUtil.getString(R.string.IDS_DOWNLOAD_RESUME_PROMPT), R.string.IDS_RESUME, 0, R.string.IDS_RESTART);
    }

    private void showPlayOrDeletePrompt(String before)
    {
        showPrompt(PROMPT_PLAY_OR_DELETE, before + GluUtil.getString(R.string.IDS_PLAY_OR_DELETE_PROMPT), R.string.IDS_PLAY, 0, R.string.IDS_DELETE);
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // Neutral counts as not positive here, which matters only for the download prompt, the one
        // prompt with three buttons.
        boolean positive = (which == DialogInterface.BUTTON_POSITIVE);
        switch (m_prompt)
        {
            case PROMPT_DOWNLOAD:
                // Positive downloads to phone memory (false), neutral to the SD card (true), and
                // negative exits.
                if (which == DialogInterface.BUTTON_NEGATIVE)
                    GameLet.instance.finishApp();
                else
                    startDownload(which == DialogInterface.BUTTON_NEUTRAL);
                break;
            case PROMPT_NO_SD_CARD:
                // Retry calls startDownload(true) again, which runs prepareSDCard again and can
                // bring this prompt back.
                if (positive)
                    startDownload(true);
                else
                    GameLet.instance.finishApp();
                break;
            case PROMPT_RESUME:
                // Choosing restart only asks for confirmation; nothing is deleted until the next
                // prompt is confirmed.
                if (positive)
                    resume();
                else
                    showPrompt(PROMPT_RESTART_CONFIRM, GluUtil.getString(R.string.IDS_RESTART_CONFIRM), R.string.IDS_YES, 0, R.string.IDS_NO);
                break;
            case PROMPT_RESTART_CONFIRM:
                if (positive)
                {
                    // The partial file goes and the counters are reset before the user picks a
                    // storage again.
                    new File(m_downloadFilename).delete();
                    m_bytesDownloaded = 0;
                    m_downloadInterrupted = false;
                    showDownloadPrompt("");
                }
                else
                    showResumePrompt();
                break;
            case PROMPT_PLAY_OR_DELETE:
                if (positive)
                    GameLet.instance.startGame();
                else
                    showPrompt(PROMPT_DELETE_CONFIRM, GluUtil.getString(R.string.IDS_DELETE_CONFIRM), R.string.IDS_YES, 0, R.string.IDS_NO);
                break;
            case PROMPT_DELETE_CONFIRM:
                if (positive)
                    deleteResFile();
                else
                    showPlayOrDeletePrompt("");
                break;
            // Retry resumes from the partial file's length. After a checksum failure stepFinished
            // has already deleted that file, so the retry starts again from byte 0.
            case PROMPT_FAILED:
                if (positive)
                    resume();
                else
                    GameLet.instance.finishApp();
                break;
        }
    }

    private void deleteResFile()
    {
        // Any of the three copies may exist, so all are removed. File.delete reports failure only
        // through its return value, so resFileExists afterwards decides which message to show.
        new File(GluUtil.getDiskFilename()).delete();
        new File(GluUtil.getSDCardFilename()).delete();
        new File(GluUtil.getAltSDCardFilename()).delete();
        if (GluUtil.resFileExists())
            showPlayOrDeletePrompt(GluUtil.getString(R.string.IDS_DELETE_FAILED) + "\n\n");
        else
            showDownloadPrompt(GluUtil.getString(R.string.IDS_DELETE_SUCCESS) + "\n\n");
    }

    //
    // Download and verification
    //
    private void startDownload(boolean sdCard)
    {
        // The card is prepared only when it was chosen. If that fails, no download starts and the
        // user can retry or exit.
        if (sdCard && !GluUtil.prepareSDCard())
        {
            showPrompt(PROMPT_NO_SD_CARD, GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD), R.string.IDS_RETRY, 0, R.string.IDS_EXIT);
            return;
        }
        setFileNames(sdCard);
        // A fresh download starts from zero, unlike resume, which keeps what is on disk.
        m_bytesDownloaded = 0;
        download();
    }

    // continues from what is on disk
    private void resume()
    {
        File partial = new File(m_downloadFilename);
        // The count comes from the partial file's length, for example 1,500,000 bytes on disk
        // gives 1500000, and 0 when the file is gone.
        m_bytesDownloaded = partial.exists() ? (int) partial.length() : 0;
        download();
    }

    private void download()
    {
        // Cleared before each run so that a cancel from an earlier attempt does not stop this one.
        m_downloadCancelled = false;
        runStep(STATE_DOWNLOADING);
    }

    private void runStep(final int state)
    {
        // State is set and a redraw is requested before the thread starts, so the progress or
        // checksum text appears at once.
        m_state = state;
        invalidate();
        // Read on the UI thread, so the worker posts its result to the same activity.
        final GameLet game = GameLet.instance;
        new Thread()
        {
            public void run()
            {
                // Each step returns an error string, with null meaning success: the download step
                // calls downloadResourceFile, and the verify step checksums the downloaded file.
                final String error = (state == STATE_DOWNLOADING) ? GluUtil.downloadResourceFile()
                        : GluUtil.performChecksum(new File(m_downloadFilename));
                // The result goes back to the UI thread because stepFinished opens dialogs and
                // changes view state.
                game.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        stepFinished(state, error);
                    }
                });
            }
        }.start();
    }

    private void stepFinished(int state, String error)
    {
        // Setting idle stops the delayed redraw loop in onDraw, which reposts only while
        // downloading.
        m_state = STATE_IDLE;
        invalidate();
        if (error == null)
        {
            // On success a download leads to verification, and a verification that passes starts
            // the game.
            if (state == STATE_DOWNLOADING)
                runStep(STATE_VERIFYING);
            else
                GameLet.instance.startGame();
            return;
        }
        // A failed download keeps its partial file so that Retry can resume it; a failed checksum
        // removes the file and resets the counters, so Retry starts over.
        if (state == STATE_VERIFYING)
        {
            // a bad file can't be resumed
            new File(m_downloadFilename).delete();
            m_bytesDownloaded = 0;
            m_downloadInterrupted = false;
            // The checksum error is formatted into the generic checksum-failure text.
            error = String.format(GluUtil.getString(R.string.IDS_CHECKSUM_FAILED_GENERIC), error);
        }
        // Both kinds of failure share one prompt, whose Retry leads to resume and whose Exit ends
        // the app.
        showPrompt(PROMPT_FAILED, error, R.string.IDS_RETRY, 0, R.string.IDS_EXIT);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(Color.BLACK);
        // Text is centred on the middle of the size passed to init.
        int x = m_width >> 1;
        int y = m_height >> 1;
        if (m_state == STATE_DOWNLOADING)
        {
            // Lines are spaced two text heights apart: the title sits one line above the centre,
            // the byte count at the centre, and the bar one line below.
            int lineHeight = (int) m_textPaint.getTextSize() * 2;
            canvas.drawText(GluUtil.getString(R.string.IDS_DOWNLOADING), x, y - lineHeight, m_textPaint);
            canvas.drawText(GluUtil.getKilobyteString(m_bytesDownloaded) + " / " + GluUtil.getKilobyteString(GameLet.RES_FILE_SIZE_TO_USE), x, y, m_textPaint);

            // the bar is stretched to the share done
            Drawable bar = GluUtil.getDrawable(R.drawable.progress);
            int margin = m_width / 10;
            // The bar width is the inner width times the bytes done, divided by the total. For
            // example, a width of 320 gives a margin of 32 and an inner width of 256, and
            // 9,000,000 of 10,000,000 bytes gives 230 px. The long cast keeps that product,
            // 2,304,000,000, from overflowing int.
            int barWidth = (int) ((m_width - (margin << 1)) * (long) m_bytesDownloaded / GameLet.RES_FILE_SIZE_TO_USE);
            bar.setBounds(margin, y + lineHeight, margin + barWidth, y + lineHeight + bar.getIntrinsicHeight());
            bar.draw(canvas);

            // keep redrawing until the download ends
            postInvalidateDelayed(100);
        }
        else if (m_state == STATE_VERIFYING)
        {
            // Verification shows only its text, without a bar or redraw loop.
            canvas.drawText(GluUtil.getString(R.string.IDS_CHECKSUM), x, y, m_textPaint);
        }
    }

    // A touch or BACK cancels a download
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The flag is set only during a download, yet every touch is consumed whatever the state.
        if (m_state == STATE_DOWNLOADING)
            m_downloadCancelled = true;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // BACK is consumed only while downloading; in any other state it gets the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && m_state == STATE_DOWNLOADING)
        {
            m_downloadCancelled = true;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
