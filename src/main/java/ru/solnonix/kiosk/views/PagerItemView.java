/*
 * A vertical page showing one issue's title, date, status line and a single action button chosen
 * by its ItemState. setItemModel stores the model and state and redraws the texts; a click on the
 * button then reads that stored state to send a buy, download or cancel command to the handler set
 * through setItemCommandHandler.
 */
package ru.solnonix.kiosk.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import ru.solnonix.kiosk.ListDataModel;
import ru.solnonix.kiosk.R;
import ru.solnonix.kiosk.data.Item;
import ru.solnonix.kiosk.data.ItemState;
import ru.solnonix.kiosk.data.Progress;
import ru.solnonix.kiosk.engine.SEngine;
import ru.solnonix.kiosk.util.KioskDateUtils;

/**
 * Страница выпуска: название, дата и одно действие для его состояния.
 */
public class PagerItemView extends LinearLayout implements ItemView {
    private final TextView mTitle;
    private final TextView mDate;
    private final TextView mStatus;
    private final Button mAction;

    private ItemCommandHandler mItemCommandHandler;
    private ListDataModel.ItemModel mItemModel;
    private ItemState mState;

    public PagerItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mTitle = new TextView(context);
        mTitle.setTextSize(24);
        mDate = new TextView(context);
        mStatus = new TextView(context);
        mAction = new Button(context);
        addView(mTitle);
        addView(mDate);
        addView(mStatus);
        addView(mAction);
        mAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before a model or handler is set do nothing; states with no command, such
                // as SAVED, fall to default.
                if (mItemCommandHandler == null || mItemModel == null) return;
                switch (mState) {
                    case NOT_BOUGHT: mItemCommandHandler.onBuyItem(mItemModel); break;
                    case BOUGHT: mItemCommandHandler.onDownloadItem(mItemModel); break;
                    case SAVING: mItemCommandHandler.onCancelItem(mItemModel); break;
                    default: break;
                }
            }
        });
    }

    public void setItemCommandHandler(ItemCommandHandler handler) {
        mItemCommandHandler = handler;
    }

    @Override
    public ListDataModel.ItemModel getItemModel() {
        return mItemModel;
    }

    @Override
    public void setItemModel(ListDataModel.ItemModel model, ItemState state) {
        mItemModel = model;
        mState = state;
        Item item = model.getItem();
        int date = item.getPublishDate();
        mTitle.setText(item.getTitle());
        // The yyyyMMdd int is shown as dd.MM.yyyy, so 20240305 prints 05.03.2024; the fixed locale
        // keeps ASCII digits.
        mDate.setText(String.format(Locale.US, "%02d.%02d.%d", KioskDateUtils.day(date), KioskDateUtils.month(date), KioskDateUtils.year(date)));

        int action;
        String status = "";
        // An action of 0 means no button: SAVED shows only a status line, and any other state
        // shows neither.
        switch (state) {
            case NOT_BOUGHT: action = R.string.item_action_buy; break;
            case BOUGHT: action = R.string.item_action_download; break;
            case SAVING: {
                action = R.string.item_action_cancel;
                SEngine engine = SEngine.getRunningInstance();
                // Progress is read from the running engine at bind time, so the percentage only
                // changes when setItemModel is called again; a missing engine or progress shows 0,
                // and 0.426 rounds to 43.
                Progress progress = engine == null ? null : engine.getDownloadProgress(item);
                status = getContext().getString(R.string.item_status_saving,
                        progress == null ? 0 : Math.round(progress.getProgress() * 100));
                break;
            }
            case SAVED: action = 0; status = getContext().getString(R.string.item_status_saved); break;
            default: action = 0; break;
        }
        mStatus.setText(status);
        mAction.setVisibility(action == 0 ? GONE : VISIBLE);
        // The text is set only when the button is visible; a hidden button keeps its old label.
        if (action != 0) mAction.setText(action);
    }
}
