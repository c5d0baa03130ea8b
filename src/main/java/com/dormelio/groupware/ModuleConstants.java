package com.dormelio.groupware;

/**
 * Constants used by modules and modular applications: interface item
 * locations and types, module types and layout hints.
 */
public interface ModuleConstants
{
    /**
     * No interface location.
     */
    int UI_NONE = 0;

    /**
     * Interface item locations.
     */
    int UI_MENU = 1;
    /**
     * Location codes run from UI_MENU to UI_PRESENTATION, values 1 to 8. The item types below are
     * a separate numbering that reuses the same values, so UI_VISIBILITY_ITEM is 1, the same as
     * UI_MENU. registerInterfaceItem takes location and type as two plain ints. Swapped arguments
     * are therefore not caught when compiling, and would be recorded and installed as given.
     */
    int UI_TOOLBAR = 2;
    /**
     * The participant menu is a separate location from UI_MENU. Listeners are told about changes
     * to it through their own callback in fireModuleUIStatusListener.
     */
    int UI_PARTICIPANT_MENU = 3;
    /**
     * Module types (MOD_) and layout hint codes (LAYOUT_) also start at 1, so a value alone does
     * not show which group it belongs to. UI_NONE, at 0, is the only location code outside the 1
     * to 8 range. ModuleAdapter defaults every module to MOD_HIDDEN.
     */
    int UI_STATUS_BAR = 4;

    /**
     * A user interface element within the auxiliary controller.
     */
    int UI_AUX_CON = 5;

    /**
     * A user interface element shown with the preferences.
     */
    int UI_PREFERENCES = 6;

    /**
     * A user interface element that should be shown in the playback module.
     */
    int UI_PLAYBACK = 7;

    /**
     * A user interface element that should be shown in the presentation
     * module.
     */
    int UI_PRESENTATION = 8;

    /**
     * An item for showing and hiding a module.
     */
    int UI_VISIBILITY_ITEM = 1;

    /**
     * An item for performing an action with a module.
     */
    int UI_ACTION_ITEM = 2;

    /**
     * An item for configuring a module.
     */
    int UI_CONFIGURATION_ITEM = 3;

    /**
     * An item for creating new module resources.
     */
    int UI_NEW_ITEM = 4;

    /**
     * An item for opening module resources.
     */
    int UI_OPEN_ITEM = 5;

    /**
     * An item for saving module resources.
     */
    int UI_SAVE_ITEM = 6;

    /**
     * An item for saving module resources elsewhere; an alternate to
     * {@link #UI_SAVE_ITEM}.
     */
    int UI_SAVE_AS_ITEM = 7;

    /**
     * An item for printing module content.
     */
    int UI_PRINT_ITEM = 8;

    /**
     * An item for an action on the current session.
     */
    int UI_SESSION_ACTION_ITEM = 9;

    /**
     * An item for configuring the current session.
     */
    int UI_SESSION_CONFIG_ITEM = 10;

    /**
     * An item for monitoring the state of the system.
     */
    int UI_MONITOR_ITEM = 11;

    /**
     * An item for changing the view.
     */
    int UI_VIEW_ITEM = 12;

    /**
     * An item for displaying help.
     */
    int UI_HELP_ITEM = 13;

    /**
     * A hidden module.
     */
    int MOD_HIDDEN = 1;

    /**
     * A participant module.
     */
    int MOD_PARTICIPANT = 2;

    /**
     * A status module.
     */
    int MOD_STATUS = 3;

    /**
     * A content module.
     */
    int MOD_CONTENT = 4;

    /**
     * An interaction module.
     */
    int MOD_INTERACTION = 5;

    /**
     * A multimedia module.
     */
    int MOD_MULTIMEDIA = 6;

    /**
     * An independent module.
     */
    int MOD_INDEPENDENT = 7;

    /**
     * Specifies whether a module can be closed.
     */
    int LAYOUT_IS_CLOSABLE = 1;

    /**
     * Specifies whether a module can be resized by the user.
     */
    int LAYOUT_IS_RESIZABLE = 2;

    /**
     * Specifies whether a module can be maximized by the user.
     */
    int LAYOUT_IS_MAXIMIZABLE = 3;

    /**
     * Specifies whether a module can be iconified by the user.
     */
    int LAYOUT_IS_ICONIFIABLE = 4;

    /**
     * Specifies whether a module should be inset from its containing area.
     */
    int LAYOUT_IS_INSET = 5;

    /**
     * Specifies whether a module is anchored.
     */
    int LAYOUT_IS_ANCHORED = 6;

    /**
     * Specifies whether a module is laid out while presenting.
     */
    int LAYOUT_WHILE_PRESENTING = 7;

    /**
     * Specifies whether a module can be reparented.
     */
    int LAYOUT_IS_REPARENTABLE = 8;

    /**
     * Specifies whether a module would like to stay on top of other windows.
     */
    int LAYOUT_IS_ALWAYS_ON_TOP = 9;

    /**
     * Specifies whether a module should be empty when presented.
     */
    int LAYOUT_EMPTY_WHEN_PRESENTED = 10;

    /**
     * Specifies whether a module should stay on one display.
     */
    int LAYOUT_ON_ONE_DISPLAY = 11;

    /**
     * Specifies whether a module's bounds should persist.
     */
    int LAYOUT_BOUNDS_PERSIST = 12;

    /**
     * Specifies whether a module should be repositioned when it is shown.
     */
    int LAYOUT_REPOSITION_WHEN_SHOWN = 13;

    /**
     * Specifies whether a module should be repositioned when it is resized.
     */
    int LAYOUT_REPOSITION_WHEN_RESIZED = 14;

    /**
     * Specifies whether a module should be positioned as content.
     */
    int LAYOUT_POSITION_AS_CONTENT = 15;
}
