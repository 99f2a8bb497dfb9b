package sidesheet;

/**
 * Sheet contract with an integer state and a callback setter.
 */
public interface SideSheetController extends sheetbase.BaseSheet {

    void setState(int state);

    int getState();

    void setCallback(SheetCallback sheetCallback);
}
