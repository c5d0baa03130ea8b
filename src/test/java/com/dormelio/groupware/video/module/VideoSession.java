package com.dormelio.groupware.video.module;

import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.Connector;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.util.Preferences;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * One client's video bean in a session without a server: the bean's own
 * client list knows this client and the other participants, and what the bean
 * sends on the video channel is kept instead of going to a server.
 */
class VideoSession
{
    /** A client whose connection stays local and knows the given addresses. */
    static class LocalClient extends Client
    {
        LocalClient(final short me, short[] others)
        {
            connector = new Connector()
            {
                public String getName() { return "local"; }
                public short getAddress() { return me; }
                public short getGroupID() { return 0; }
                public void setGroupID(short id) { }
                public void disconnect() { }
                public long getConnectedMillis() { return 0; }
                public boolean isEnabled() { return true; }
                public int getMaxXmitSpeed() { return 2000000; }
                public void onMessage(MessageEvent message) { }
                public void onTransmitStatus(com.dormelio.jinx.TransmitStatusEvent e) { }
            };
            clientMgr.clientAdd("user" + me, "User " + me, me, (short) 0);
            for (int i = 0; i < others.length; i++) {
                clientMgr.clientAdd("user" + others[i], "User " + others[i], others[i], (short) 0);
            }
        }
    }

    /** The video bean, keeping what it sends on its channel. */
    static class RecordingBean extends VideoBean
    {
        final List sent = new ArrayList();

        RecordingBean(Client client)
        {
            changeClient(client);
        }

        protected boolean fireChannelData(int ch, ChannelDataEvent event, boolean dispose, byte priority)
        {
            synchronized (sent) {
                sent.add(new Object[] { Byte.valueOf(event.getCommand()), event.getContents() });
            }
            return true;
        }

        /** The commands sent so far, in order. */
        List commands()
        {
            List cmds = new ArrayList();
            synchronized (sent) {
                for (int i = 0; i < sent.size(); i++) {
                    cmds.add(((Object[]) sent.get(i))[0]);
                }
            }
            return cmds;
        }
    }

    /** An image acceptor, as the whiteboard offers one, that keeps what it gets. */
    static class Acceptor implements ImageAcceptAPI
    {
        volatile BufferedImage image = null;
        volatile String name = null;

        public String getProvider() { return "test"; }
        public byte getTier() { return 0; }
        public ImageAcceptData setImage(Image image, String name, ImageAcceptData data) { return data; }
        public void addAccessibleListener(ImageAcceptAccessibleListener l) { }
        public void removeAccessibleListener(ImageAcceptAccessibleListener l) { }
        public boolean isAccessible(int features) { return true; }

        public ImageAcceptData setImage(Component comp, String name, ImageAcceptData data)
        {
            this.image = render(comp);
            this.name = name;
            return data;
        }
    }

    final short me;
    final LocalClient client;
    final RecordingBean bean;
    final VideoModule module = new VideoModule();
    final Preferences prefs = new Preferences();

    VideoSession(short me, short[] others)
    {
        this.me = me;
        client = new LocalClient(me, others);
        bean = new RecordingBean(client);
        prefs.setSetting(module.getClass().getName() + ".autoShow", false);
        module.setPrefix(module.getClass().getName());
        module.setApplication((ModularApp) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ModularApp.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getPreferences")) {
                        return prefs;
                    }
                    Class r = method.getReturnType();
                    return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
                }));
        bean.setModule(module);
    }

    /** The channel comes up and the floor property allows this client to film. */
    VideoSession connect()
    {
        bean.channelStateChanged(new ChannelEvent(this, "video", 1));
        ClientInfo mine = client.getClientList().getMyClient();
        mine.setProperty("videoFloor", true);
        bean.propertyChange(new PropertyChangeEvent(mine, "videoFloor", Boolean.FALSE, Boolean.TRUE));
        return this;
    }

    /** A message from the service on the video channel. */
    void receive(int cmd, byte[] contents)
    {
        bean.onReceive(ChannelDataEvent.getInstance(this, (short) 0, (byte) cmd, contents));
    }

    void grant(short who, int filmerIdx)
    {
        receive(3, new byte[] { (byte) (who >> 8), (byte) who, (byte) filmerIdx });
    }

    void revoke(short who)
    {
        receive(4, new byte[] { (byte) (who >> 8), (byte) who });
    }

    /** Runs everything queued on the event thread so far. */
    static void flushEvents() throws Exception
    {
        for (int i = 0; i < 3; i++) {
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    static void onEventThread(Runnable r) throws Exception
    {
        SwingUtilities.invokeAndWait(r);
    }

    static void await(BooleanSupplier cond, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }

    static BufferedImage render(Component comp)
    {
        BufferedImage img = new BufferedImage(Math.max(1, comp.getWidth()), Math.max(1, comp.getHeight()),
                BufferedImage.TYPE_INT_RGB);
        comp.paint(img.getGraphics());
        return img;
    }

    /** Counts the pixels of an image that are not black. */
    static int litPixels(BufferedImage img)
    {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if ((img.getRGB(x, y) & 0xffffff) != 0) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Finds the button of the bean with the given tool tip. */
    static AbstractButton findButton(Container c, String tip)
    {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            if (child instanceof AbstractButton && tip.equals(((AbstractButton) child).getToolTipText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton b = findButton((Container) child, tip);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    static void provide(Acceptor acceptor)
    {
        Imps.provideAPI(ImageAcceptAPI.class, acceptor);
    }

    static void revoke(Acceptor acceptor)
    {
        Imps.revokeAPI(ImageAcceptAPI.class, acceptor);
    }
}
