package com.dormelio.vclass.client;

import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.imps.LayoutAPI;
import com.dormelio.groupware.imps.PresentationLayoutAPI;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.imps.Imps;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.vclass.client.layout.LegacyLayoutController;
import com.dormelio.vclass.client.layout.VClassLayoutController;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * LayoutController manager.  Acts as a factory for providing the currently
 * chosen LayoutController, and also provides API delegates to serve as a
 * layout/presentation features provider.
 *
 */
class LayoutControllerManager
{
   private AbstractModularApp       app;          // Module user of delegate
   /**
    * Maps each layout ID to its controller; the single legacy controller is stored under several
    * IDs.
    */
   private HashMap                  controllers = new HashMap();
   /**
    * Registration order of the layout IDs, as getLayouts() reports them; always cleared together
    * with controllers.
    */
   private ArrayList                layoutIDs   = new ArrayList();

   /** Identifier for the currently active layout. */
   private String                   currentControllerID;

   /** Identifier for a layout to be applied by default. */
   private String                   defaultControllerID;

   /**
    * The controller which represents the old state, and which works on modules
    * that don't provide custom ModuleLayoutHints.
    */
   private LegacyLayoutController   legacyController;

   /** Flag for identifying when the legacy controller is being used. */
   private boolean                  legacyControllerUsed = true;

   /** Storage location for currently-presented module. */
   private Module                   presentedModule      = null;

   /** Is presentation mode engaged? */
   private boolean                  presentationModeEngaged = false;
   
   /** List of presentation listeners, or null when there are none.  This
    *  forms something like a copy-on-write list, since PresentationAPI
    *  users might want to add themselves as a side effect of being notified,
    *  which would blow when using iterators. */
   private ArrayList                presentationListeners = null;
   
   /** Lock for list of presentation listeners. */
   private final Object             listenerLock = new Object();

   /** Layout features delegate. */
   private final LayoutAPIDelegate  layoutDelegate;

   /** Layout/presentation features delegate */
   private final PresentationLayoutAPIDelegate presentationDelegate;

   /** Icon to display on the button to exit presented-module mode. */
   private Icon                     presentationIcon = null;

   private I18n                     i18n = new I18n(this);

   /**
    * Creates a new LayoutControllerManager, registers the legacy layout so
    * that it will initially be available, and provides {@link LayoutAPI} and
    * {@link PresentationLayoutAPI}.
    *
    * @param moduleApp an {@link AbstractModularApp} that uses this
    */
   public LayoutControllerManager(AbstractModularApp moduleApp)
   {
      this.app = moduleApp;

      // Keeps currentControllerID in step when the app's controller is changed by other code;
      // other properties and non-controller values are ignored.
      PropertyChangeListener l = new PropertyChangeListener() {
         public void propertyChange(PropertyChangeEvent e) {
            String prop = e.getPropertyName();
            Object value = e.getNewValue();

            if (prop.equals("layoutController") &&
               (value instanceof LayoutController))
            {
               LayoutController ctlr = (LayoutController)value;
               currentControllerID = ctlr.getID();
            }
         }
      };

      app.addPropertyChangeListener(l);

      // Prepare the legacy controller. If a custom LayoutController is
      // added, then all existing default layouts will be removed and
      // replaced by the alternative.
      legacyController = new LegacyLayoutController();
      // Every legacy ID maps to the same instance. The first add finds currentControllerID null,
      // so "std" becomes the current layout.
      add(legacyController, "std");
      add(legacyController, "wide");
      add(legacyController, "tall");
      add(legacyController, "min");
      add(legacyController, "flat");
      // The docking layouts are offered only where the platform supports docking.
      if (Platform.isDockingSupported())
      {
         add(legacyController, "dockLeft");
         add(legacyController, "dockRight");
      }
      add(legacyController, "whiteboard");

      // Final setup
      defaultControllerID = "std";

      // Provide APIs. force() revokes the layout API again.
      layoutDelegate = new LayoutAPIDelegate();
      Imps.provideAPI(LayoutAPI.class, layoutDelegate);

      presentationDelegate = new  PresentationLayoutAPIDelegate();
      Imps.provideAPI(PresentationLayoutAPI.class, presentationDelegate);
      Imps.provideAPI(PresentationModeAPI.class, presentationDelegate);
   }

   /**
    * The first call through a public add drops every legacy layout; the controller is then
    * registered under its own ID.
    */
   public void add(LayoutController controller)
   {
      checkLegacyController();
      add(controller, controller.getID());
   }

   /**
    * Tries to instantiate and add a class to the available LayoutControllers.
    * @param controllerClassName fully qualified name of a LayoutController class
    */
   public void add(String controllerClassName)
   {
      // The legacy layouts are dropped before the class is loaded, so they are gone even if
      // loading fails.
      checkLegacyController();

      try
      {
         // Any failure is logged and nothing is added: a missing class, a class that is not a
         // LayoutController, or one without a usable no-arg constructor.
         Class clss = Class.forName(controllerClassName);
         add((LayoutController)clss.newInstance());
      }
      catch (Exception ex)
      {
         Debug.exception(this, "add", ex, true);
      }
   }

   /**
    * Re-adding an ID replaces its controller in the map but lists the ID a second time in
    * getLayouts().
    */
   private void add(LayoutController controller, String layoutID)
   {
      controllers.put(layoutID, controller);
      layoutIDs.add(layoutID);

      // Only the first registration picks the current layout; later adds leave it alone.
      if (currentControllerID == null)
      {
         // Ensure that if a legacy controller was added, the current layout
         // doesn't suddenly change on startup.
         if (controller == legacyController)
         {
            // The shared legacy instance must be told which of its variants is in use.
            legacyController.setLayout(layoutID);
         }
         currentControllerID = layoutID;
      }
   }

   /**
    * Installs the given controller as the default and current layout, and
    * "revokes" itself as a LayoutAPI provider.
    *
    * @param controller a LayoutController
    */
   public void force(LayoutController controller)
   {
      // The legacy layouts are not cleared here. The controller becomes both default and current,
      // and the LayoutAPI is withdrawn so modules can no longer switch layouts through it.
      String id = controller.getID();

      defaultControllerID = id;
      add(controller, id);
      setCurrentLayout(id);

      Imps.revokeAPI(LayoutAPI.class, layoutDelegate);
   }

   /**
    * One-shot: only the first call clears anything. The test-and-clear runs under the instance
    * lock.
    */
   private synchronized void checkLegacyController()
   {
      if (legacyControllerUsed)
      {
         legacyControllerUsed = false;
         controllers.clear();
         layoutIDs.clear();
         currentControllerID = null;
      }
   }

   /**
    * Returns null when the current ID is not registered.
    */
   public LayoutController getCurrentController()
   {
      LayoutController ctlr = (LayoutController)controllers.get(
                                 currentControllerID);

      // One legacy instance serves several IDs, so its variant is reset to the current ID before
      // it is handed out.
      if (ctlr == legacyController)
      {
         legacyController.setLayout(currentControllerID);
      }

      return ctlr;
   }

   public LayoutController getDefaultController()
   {
      LayoutController ctlr = (LayoutController)controllers.get(
                                 defaultControllerID);

      if (ctlr == legacyController)
      {
         legacyController.setLayout(defaultControllerID);
      }

      return ctlr;
   }

   /**
    * Only records the ID; the app's controller is switched by applyLayout().
    */
   public void setCurrentLayout(String layoutID)
   {
      currentControllerID = layoutID;
   }

   // Methods which LayoutAPIDelegate passes through.

   /**
    * Returns the layout IDs.
    *
    * @return The layout IDs.
    */
   public String[] getLayouts()
   {
      return (String[])layoutIDs.toArray(new String[0]);
   }

   /**
    * Determine whether a layout ID is valid.
    *
    * @param layoutID an ID to check
    * @return true if the ID represents an active layout
    */
   public boolean isLayoutValid(String layoutID)
   {
      return controllers.containsKey(layoutID);
   }

   /**
    * Returns the ID of the current layout.
    *
    * @return The ID of the current layout.
    */
   public String getCurrentLayout()
   {
      return currentControllerID;
   }

   /**
    * Returns the ID of the default layout.
    *
    * @return The ID of the default layout.
    */
   public String getDefaultLayout()
   {
      return defaultControllerID;
   }

   /**
    * Applies the specified layout.
    *
    * @param layoutID ID of the layout to apply.
    */
   public void applyLayout(String layoutID)
   {
      // An unknown layout ID leaves everything unchanged.
      LayoutController oldController = getCurrentController();
      LayoutController ctlr = (LayoutController)controllers.get(layoutID);

      if (ctlr != null)
      {
         ModInfo info = null;

         // If a presented module is registered, we must also handle
         // presentation mode before actually switching layouts.
         if (presentedModule != null)
         {
            // FIXME: should we fire a change event on
            // shutdown, to be queued up across layout controllers?  This
            // might be necessary for layouts which need to turn off
            // presentation mode.
            disengagePresentationMode(oldController);
            // The presented module is remembered so it can be re-attached to the new controller
            // below.
            info = app.getModInfo(presentedModule);

            if ((info != null) && (oldController != null))
            {
               // Clear presented module on the module info.
               oldController.clearPresentedModule(app, info);
            }
         }

         // The ID is updated before setLayoutController so the property listener sees the same
         // value.
         currentControllerID = layoutID;

         if (ctlr == legacyController)
         {
            legacyController.setLayout(layoutID);
         }

         app.setLayoutController(ctlr);

         // presentedModule stays set across the switch. Presentation mode stays disengaged until
         // engagePresentationMode() is called again.
         if (info != null)
         {
            // Restore presented module on the module info. Any engage mode
            // will need to be handled separately.
            ctlr.setPresentedModule(app, info, presentationIcon);
         }
      }
   }

   public boolean isPositionLocked(String layoutID)
   {
      LayoutController ctlr = (LayoutController)controllers.get(layoutID);

      // Only a VClassLayoutController can report a locked position; unknown IDs and other
      // controllers give false.
      if (ctlr instanceof VClassLayoutController &&
          ((VClassLayoutController)ctlr).isPositionLocked())
      {
         return true;
      }

      return false;
   }

   /**
    * Returns true if the host LayoutController shows content in the mode layout
    * (e.g. if it is not the "Min" mode otherwise). Or false if there's no such
    * controller.
    *
    * @param layoutID the layout to check
    */
   public boolean isContentShown(String layoutID)
   {
      LayoutController ctlr = (LayoutController)controllers.get(layoutID);

      if (ctlr == null)
      {
         return false;
      }

      return ctlr.isContentShown();
   }

   /**
    * Returns true if the host LayoutController shows content in the current
    * layout (e.g. if it is not the "Min" mode otherwise).
    */
   public boolean isContentShown()
   {
      return isContentShown(currentControllerID);
   }

   /**
    * Returns the localized display name for a controller.
    *
    */
   public String getDisplayName(String layoutID)
   {
      LayoutController ctlr = (LayoutController)controllers.get(layoutID);

      if (ctlr != null)
      {
         // The legacy instance answers per ID because it serves several layouts. An unknown ID
         // gives null here and in the icon and tooltip lookups.
         if (ctlr == legacyController)
         {
            return legacyController.getDisplayName(layoutID);
         }
         else
         {
            return ctlr.getDisplayName();
         }
      }

      return null;
   }

   /**
    * Returns an appropriate icon for a controller.
    *
    */
   public Icon getLayoutIcon(String layoutID, int size)
   {
      LayoutController ctlr = (LayoutController)controllers.get(layoutID);

      if (ctlr != null)
      {
         if (ctlr == legacyController)
         {
            return legacyController.getIcon(layoutID, size);
         }
         else
         {
            return ctlr.getIcon(size);
         }
      }

      return null;
   }

   /**
    * Returns an appropriate tooltip for a controller.
    *
    */
   public String getToolTip(String layoutID)
   {
      LayoutController ctlr = (LayoutController)controllers.get(layoutID);

      if (ctlr != null)
      {
         if (ctlr == legacyController)
         {
            return legacyController.getToolTip(layoutID);
         }
         else
         {
            return ctlr.getToolTip();
         }
      }

      return null;
   }

   // PresentationLayoutAPIDelegate methods which it passes through.

   /**
    * Returns whether the module is permitted to be presented by the user.
    * This will be true if {@code setPresentable} was called with a true
    * argument.
    *
    * @param m a participant Module
    * @return true when the module may be presented
    *
    */
   public boolean isPresentable(Module m)
   {
      ModInfo info = app.getModInfo(m);

      if (info == null)
      {
         return false;
      }
      return info.isPresentable();
   }    
   
   /**
    * Sets whether the module is permitted to be presented by the user.  When
    * set to false, and the specified module is currently presented, that
    * presentation will be terminated.
    *
    * @param m a participant Module
    * @param presentable the module's new presentable state
    *
    */
   public void setPresentable(Module m, final boolean presentable)
   {
      // An unknown module is ignored and no listener is notified.
      final ModInfo info = app.getModInfo(m);

      if (info == null)
      {
         // This is an invalid module reference.
         return;
      }

      // Notify listeners only when the state has changed.
      boolean wasPresentable = info.isPresentable();

      info.setPresentable(presentable);

      if (!presentable && (presentedModule == m))
      {
         // Leave presentation mode on the event thread.
         Debug.swingInvokeOnEventThread(new Runnable()
            {
               public void run()
               {
                  // This re-checks the module, because another module may have been presented by
                  // the time this runs.
                  if (presentedModule == m)
                  {
                     presentationModeExit();
                  }
               }
            });
      }

      // Listeners fire only on a real change; setting false twice notifies once.
      if (info.isPresentable() != wasPresentable)
      {
         firePresentationStateListeners();
      }
   }

   /**
    * Returns the list of modules which are currently set by
    * {@link #setPresentable} to be 'presentable'.
    *
    * @return an array of modules
    */    
   public Module[] getPresentable()
   {
      ArrayList result = null;
      ModInfo[] infos = app.getModuleInfos();

      // With no module infos, an empty array is returned.
      if (infos.length == 0)
      {
         return new Module[0];
      }
      else
      {
         result = new ArrayList(infos.length);

         for (int ix = 0; ix < infos.length; ++ix)
         {
            // Infos without a module are skipped.
            if ((infos[ix].module != null) &&
                infos[ix].isPresentable())
            {
               result.add(infos[ix].module);
            }
         }
      }

      return (Module[])result.toArray(new Module[result.size()]);
   }

   /**
    * Returns whether a module is currently being presented.
    *
    * @return true if a module is presented
    *
    */
   public boolean isPresenting()
   {
      return (presentedModule != null);
   }

   /**
    * Requests that every other module is prepared to give control of this
    * layout to the module 'toPresent'.  The modules should save their own
    * state here.
    *
    * @param toPresent participant who is to be presented
    * @param reason receives the reasons why presentation is blocked, may be null
    * @return true if presentation would be OK to start
    *
    */
   public boolean prepareToPresent(Module toPresent, StringBuffer reason)
   {
      // Every module is asked, even after one refuses, so each blocker is reported; the result is
      // false if any refused.
      ModInfo[]  infoList = app.getModuleInfos();
      boolean    result = true;

      for (int ix = 0; ix < infoList.length; ++ix)
      {
         Module mod = infoList[ix].module;

         // Skips entries without a module, the module to be presented, and the module already
         // presented.
         if ((mod == null) || (mod == toPresent) || (mod == presentedModule))
         {
            continue;
         }
         else
         {
            // A module whose hint 7 is Boolean true is not asked at all.
            Object hint = mod.getLayoutHint(7);

            // Skip modules that set this layout hint.
            if ((hint != null) && (hint instanceof Boolean) &&
                ((Boolean)hint).booleanValue())
            {
               continue;
            }
         }

         if (GroupwareDebug.PRESENTATION.show())
         {
            Debug.message(this, "prepareToPresent",
                          "Checking " + mod.getModuleName() + 
                          " visible=" + mod.isVisible());
         }

         if (!mod.prepareToPresent())
         {
            result = false;

            // Return a reason stating which module blocked presentation.
            String msg = i18n.getString(
               "LayoutControllerManager.prepareToPresentReason",
               mod.getTitle());

            // Blocker messages are joined by newlines and each is indented two spaces, e.g. "  A\n
            // B" for two refusals.
            if (reason != null)
            {
               if (reason.length() > 0)
               {
                  reason.append("\n");
               }
               reason.append("  " + msg);
            }

            Debug.message(this, "prepareToPresent", msg);
         }
      }

      return result;
   }

   /**
    * Adds a listener for when the presentation state and/or number of possible
    * presentation modules changes.
    *
    * @param l a ChangeListener
    *
    */
   public void addPresentationStateListener(ChangeListener l)
   {
      // A null listener is ignored, and so is one that is already registered.
      if (l == null)
      {
         return;
      }

      // A new list replaces the old one instead of being modified, so an iteration in progress
      // never sees the change.
      synchronized (listenerLock)
      {
         if (presentationListeners == null)
         {
            ArrayList copy = new ArrayList();

            copy.add(l);
            presentationListeners = copy;
         }
         else if (!presentationListeners.contains(l))
         {
            ArrayList copy = new ArrayList(
                                presentationListeners.size() + 1);

            copy.addAll(presentationListeners);
            copy.add(l);
            presentationListeners = copy;
         }
      }
   }

   /**
    * Removes a presentation listener.
    *
    * @param l a ChangeListener
    *
    */
   public void removePresentationStateListener(ChangeListener l)
   {
      if (l == null)
      {
         return;
      }

      // Removal copies the list for the same reason as adding.
      synchronized (listenerLock)
      {
         if ((presentationListeners != null) &&
             presentationListeners.contains(l))
         {
            ArrayList copy = new ArrayList(presentationListeners);

            copy.remove(l);
            presentationListeners = copy;
         }
      }
   }

   /**
    * Notifies all presentation listeners that the presentation state has
    * changed.
    */
   public void firePresentationStateListeners()
   {
      Iterator          it = null;

      // Only the iterator is taken under the lock. Listeners run outside it, so they may add or
      // remove listeners; changes take effect on the next fire.
      synchronized (listenerLock)
      {
         if (presentationListeners != null)
         {
            it = presentationListeners.iterator();
         }
      }

      ChangeEvent       ev = null;

      if (it == null)
      {
         return;
      }

      while (it.hasNext())
      {
         try
         {
            ChangeListener l = (ChangeListener)it.next();

            if (l == null)
            {
               continue;
            }

            // One event, created lazily, is shared by all listeners; its source is the
            // presentation delegate.
            if (ev == null)
            {
               ev = new ChangeEvent(presentationDelegate);
            }

            l.stateChanged(ev);
         }
         catch (Throwable t)
         {
            Debug.exception(this, "firePresentationStateListeners", t, true);
         }
      }
   }

   /**
    * Presenting the module that is already presented does nothing. With no current controller,
    * nothing changes and no listener is notified.
    */
   private void presentationModeEnter(Module mod, boolean optOut)
   {
      LayoutController controller = null;
      ModInfo info = null;

      if (presentedModule == mod)
      {
         return;
      }

      controller = getCurrentController();

      if (controller == null)
      {
         return;
      }

      // The previous presentation is disengaged and detached from the controller before the new
      // module is attached.
      if (presentedModule != null)
      {
         disengagePresentationMode(controller);
      }

      info = app.getModInfo(presentedModule);

      if ((controller != null) && (info != null))
      {
         info.setPresented(false);
         controller.clearPresentedModule(app, info);
      }

      // Cleared first, so a module without info leaves nothing presented; listeners are still
      // notified.
      presentedModule = null;
      info = app.getModInfo(mod);

      if (info != null)
      {
         presentedModule = mod;

         // Tell the contained modules we are about to present.
         prepareToPresent(presentedModule, null);

         // Mark the presented module in the module info, then
         // call into the controller.
         info.setPresented(true);
         controller.setPresentedModule(app, info, presentationIcon);

         // With optOut the module is marked presented but the layout is not engaged;
         // setPresentationEngaged(true) can engage it later.
         if (!optOut)
         {
            engagePresentationMode(controller);
         }
      }

      firePresentationStateListeners();
   }

   /**
    * Does nothing when no module is presented or there is no current controller.
    */
   private void presentationModeExit()
   {
      LayoutController controller = null;
      ModInfo info = null;

      if (presentedModule == null)
      {
         return;
      }

      controller = getCurrentController();

      if (controller == null)
      {
         return;
      }

      disengagePresentationMode(controller);
      info = app.getModInfo(presentedModule);

      if (info != null)
      {
         info.setPresented(false);
         controller.clearPresentedModule(app, info);
      }

      presentedModule = null;
      firePresentationStateListeners();
   }

   /**
    * Enters state where the presented module is definitely displayed.
    * Coordinates actual layout setup.  If presentation mode was already
    * engaged, this just returns without side effects.
    */
   public void engagePresentationMode(LayoutController controller)
   {
      // A null controller means the current one. Disengaging below treats null the same way.
      if (controller == null)
      {
         controller = getCurrentController();
      }

      if (controller == null)
      {
         return;
      }

      if (presentationModeEngaged)
      {
         // Presentation modes are already engaged, so just ignore this.
         // Layout change logic can disengage the modes correctly.
         return;
      }

      if (presentedModule == null)
      {
         return;
      }

      // No engagement occurs if the current layout shows no content.
      if (!isContentShown())
      {
         return;
      }

      ModInfo info = app.getModInfo(presentedModule);

      if (info == null)
      {
         return;
      }

      // The flag takes the controller's answer, so it stays false if the controller declines.
      this.presentationModeEngaged = controller.presentModule(app, info);
      firePresentationStateListeners();
   }

   /**
    * Exits state where presented module is definitely displayed (if it was
    * active).  If not engaged, just returns without side effects.
    */
   public void disengagePresentationMode(LayoutController controller)
   {
      if (controller == null)
      {
         controller = getCurrentController();
      }

      if (controller == null)
      {
         return;
      }

      if (!presentationModeEngaged)
      {
         // Presentation modes were not engaged in the first place.
         return;
      }

      // The flag is cleared before the module checks, so it ends false even when no module is
      // presented.
      this.presentationModeEngaged = false;

      if (presentedModule == null)
      {
         return;
      }

      ModInfo info = app.getModInfo(presentedModule);

      if (info == null)
      {
         return;
      }

      controller.presentationTerminate(app, info);
      firePresentationStateListeners();
   }

   /**
    * Returns the registered module in presentation mode, or null if not in
    * that state.
    *
    * @return the presented module, or null
    *
    */
   public Module getPresentedModule()
   {
      return presentedModule;
   }

   // Inner classes.

   /**
    * Layout features delegate that provides a restricted connection to the
    * operating Modules. This delegate must be stateless but access to it
    * can be used to affect changes in the API owner (e.g. controller).
    */
   private class LayoutAPIDelegate implements LayoutAPI
   {
      public String getProvider()
      {
         return "LayoutControllerManager";
      }

      public byte getTier()
      {
         return 32;
      }

      public String[] getLayouts()
      {
         return LayoutControllerManager.this.getLayouts();
      }

      public boolean isLayoutValid(String layoutID)
      {
         return
            LayoutControllerManager.this.isLayoutValid(layoutID);
      }

      public String getCurrentLayout()
      {
         return LayoutControllerManager.this.getCurrentLayout();
      }

      public String getDefaultLayout()
      {
         return LayoutControllerManager.this.
                  getDefaultLayout();
      }

      public void applyLayout(String layoutID)
      {
         LayoutControllerManager.this.applyLayout(layoutID);
      }

      public boolean isPositionLocked(String layoutID)
      {
         return LayoutControllerManager.this.isPositionLocked(
                   layoutID);
      }

      public boolean isContentShown(String layoutID)
      {
         return LayoutControllerManager.this.isContentShown(
                   layoutID);
      }

      public String getDisplayName(String layoutID)
      {
         return LayoutControllerManager.this.
                   getDisplayName(layoutID);
      }

      public Icon getLayoutIcon(String layoutID, int size)
      {
         return LayoutControllerManager.this.
                   getLayoutIcon(layoutID, size);
      }

      public String getToolTip(String layoutID)
      {
         return LayoutControllerManager.this.
                   getToolTip(layoutID);
      }
   } // End of inner LayoutAPIDelegate class

   /**
    * Presentation layout features delegate that provides a restricted
    * connection to the operating Modules. This delegate must be stateless
    * but access to it can be used to affect changes in the API owner (e.g.
    * controller).
    */
   private class PresentationLayoutAPIDelegate
      implements PresentationLayoutAPI
   {
      public String getProvider()
      {
         return "LayoutControllerManager";
      }

      public byte getTier()
      {
         return 32;
      }

      public boolean isAvailable()
      {
         return getCurrentController() != null;
      }

      public void setPresentationIcon(Icon icon)
      {
         presentationIcon = icon;
      }

      public boolean isPresentable(Module m)
      {
         return LayoutControllerManager.this.isPresentable(m);
      }

      public void setPresentable(Module m, boolean presentable)
      {
         LayoutControllerManager.this.setPresentable(m, presentable);
      }

      public Module[] getPresentable()
      {
         return LayoutControllerManager.this.getPresentable();
      }

      public boolean isPresenting()
      {
         return LayoutControllerManager.this.isPresenting();
      }

      public boolean prepareToPresent(Module m, StringBuffer reason)
      {
         return LayoutControllerManager.this.prepareToPresent(m, reason);
      }

      public void addPresentationStateListener(ChangeListener l)
      {
         LayoutControllerManager.this.addPresentationStateListener(l);
      }

      public void removePresentationStateListener(ChangeListener l)
      {
         LayoutControllerManager.this.removePresentationStateListener(l);
      }

      public void setPresentedModule(String name, boolean optOut)
      {
         // A null name, or one that no module matches, ends presentation.
         Module mod = name != null ? app.getModule(name) : null;

         if (mod != null)
         {
            LayoutControllerManager.this.presentationModeEnter(mod, optOut);
         }
         else
         {
            LayoutControllerManager.this.presentationModeExit();
         }
      }

      public Module getPresentedModule()
      {
         return LayoutControllerManager.this.getPresentedModule();
      }

      public boolean isPresentationEngaged()
      {
         return presentationModeEngaged;
      }

      public void setPresentationEngaged(boolean optIn)
      {
         // Acts only when the requested state differs from the current one.
         if (presentationModeEngaged && !optIn)
         {
            LayoutControllerManager.this.disengagePresentationMode(null);
         }
         else if (!presentationModeEngaged && optIn)
         {
            LayoutControllerManager.this.engagePresentationMode(null);
         }
      }
   } // End of inner PresentationLayoutAPIDelegate class
}
