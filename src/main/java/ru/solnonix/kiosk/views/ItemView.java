package ru.solnonix.kiosk.views;

import ru.solnonix.kiosk.ListDataModel;
import ru.solnonix.kiosk.data.ItemState;

/**
 * Представление выпуска с действием для его состояния.
 */
public interface ItemView {
    /**
     * Обработчик команд над выпуском.
     */
    interface ItemCommandHandler {
        void onBuyItem(ListDataModel.ItemModel model);
        void onDownloadItem(ListDataModel.ItemModel model);
        void onCancelItem(ListDataModel.ItemModel model);
    }

    ListDataModel.ItemModel getItemModel();

    void setItemModel(ListDataModel.ItemModel model, ItemState state);
}
