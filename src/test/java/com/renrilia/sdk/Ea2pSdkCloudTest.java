/*
 * Exercises the SDK's cloud, gateway and socket paths in Robolectric against CloudServer, with the
 * SDK started fresh for each test by the FreshProcess rule. Calls finish on other threads or
 * sockets, so each check first waits with Phone.runUntil or Phone.runFor, then reads what the
 * nested Answers, Registration and Outcome callbacks recorded as short strings. A gateway must be
 * registered with regGateWay before sends to it succeed, and the V2 gateway registers after bind.
 * The gateway helper opens a loopback server with a chosen reply and delay, used with closed and
 * silent ports to drive each way a send can fail.
 */
package com.renrilia.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrilia.sdk.aes.AESUtil;
import com.renrilia.sdk.callback.Ea2pSdkCallback;
import com.renrilia.sdk.callback.Ea2pSdkGwSenderCallback;
import com.renrilia.sdk.callback.Ea2pSdkRegGwCallback;
import com.renrilia.sdk.data.Ea2pControlEntity;
import com.renrilia.sdk.data.Ea2pDevice;
import com.renrilia.sdk.data.GateWayConfig;
import com.renrilia.sdk.data.NetworkCtlObject;
import com.renrilia.sdk.data.Ea2pSdkCtlResult;
import com.renrilia.sdk.http.CloudSync;
import com.renrilia.sdk.http.HttpCloudSync;
import com.renrilia.sdk.http.Login;
import com.renrilia.sdk.http.PassLogin;
import com.renrilia.sdk.util.MacUtil;
import com.renrilia.sdk.socket.GateWaySender;
import com.renrilia.sdk.util.NetworkCtlUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import helpers.FreshProcess;
import io.reactivex.disposables.Disposable;
import stubs.Ea2pDeviceStandIn;
import stubs.Phone;
import stubs.cloud.CloudServer;

/** The SDK's cloud and gateway calls, against the cloud replacement that the test run starts. */
@RunWith(RobolectricTestRunner.class)
public class Ea2pSdkCloudTest {
    /**
     * Same outlet as the Bluetooth tests, so both classes address one device.
     */
    static final String OUTLET = Ea2pSdkBluetoothTest.OUTLET;
    /**
     * Also used by Ea2pSdkBluetoothTest as the bootloader neighbour in its OTA test.
     */
    static final String SECOND_OUTLET = "https://qr.example/002005OUT2LET2R10";
    /**
     * Two gateways that register successfully here, and one whose registration fails, used for the
     * failure paths.
     */
    static final String GATEWAY_V1 = "https://qr.example/003001GW01AAAAG00";
    static final String GATEWAY_V2 = "https://qr.example/003002GW02BBBBG00";
    static final String UNREGISTERED = "https://qr.example/003009GW09CCCCG00";
    @Rule
    public FreshProcess freshProcess = new FreshProcess();
    private final Ea2pSdk sdk = Ea2pSdk.getInstance();
    private Application app;

    @Before
    public void init() {
        app = freshProcess.startSdk();
    }

    /** The catalogue's zip is saved and its path and versions answered; an unknown device fails. */
    @Test
    public void updateBatterySavesTheFirmware() throws Exception {
        // Records each answer as path plus flashBv.flashMv, or as failure plus the message.
        List<String> answers = new ArrayList<>();
        Ea2pSdkCallback callback = new Ea2pSdkCallback(null) {
            @Override
            public void onSuccess(String path, int flashBv, int flashMv) {
                answers.add(path + " " + flashBv + "." + flashMv);
            }

            @Override
            public void onFailure(String errMsg) {
                answers.add("failure " + errMsg);
            }
        };
        sdk.updateBattery(new Ea2pDevice(OUTLET), callback);
        assertTrue(Phone.runUntil(() -> answers.size() == 1, 10000));
        // The firmware is saved under external storage at ea2p_charger_upgrade/dfu.zip, must equal
        // outlet_2_1.zip, and the answer carries its absolute path and version 2.1.
        File zip = new File(Environment.getExternalStorageDirectory(), "ea2p_charger_upgrade/dfu.zip");
        assertEquals(zip.getAbsolutePath() + " 2.1", answers.get(0));
        assertArrayEquals(Files.readAllBytes(new File("stubs/cloud/outlet_2_1.zip").toPath()), Files.readAllBytes(zip.toPath()));

        // An unknown QR code fails with the JSON library's missing-key message for flash_bv, so
        // the error text comes from parsing the catalogue reply.
        sdk.updateBattery(new Ea2pDevice("https://qr.example/009009UUU0PPPPR00"), callback);
        assertTrue(Phone.runUntil(() -> answers.size() == 2, 10000));
        assertEquals("failure No value for flash_bv", answers.get(1));
    }

    /** V1 and, after bind, V2 gateways register; both send forms succeed once; status and reads reach them. */
    @Test
    public void gatewaysRegisterAndCarryCommands() throws Exception {
        CloudServer cloud = CloudServer.start();
        // Cleared so the handshake check below sees only lines sent during this test.
        cloud.gatewayLines.clear();
        Registration v1 = new Registration();
        sdk.regGateWay(new Ea2pDevice(GATEWAY_V1), v1);
        // bind and 50 ms of running come before the V2 registration.
        sdk.bind(app);
        Phone.runFor(50);
        Registration v2 = new Registration();
        sdk.regGateWay(new Ea2pDevice(GATEWAY_V2), v2);
        Registration unknown = new Registration();
        sdk.regGateWay(new Ea2pDevice(UNREGISTERED), unknown);
        // Waits for the three registrations together, since they may answer in any order.
        assertTrue(Phone.runUntil(() -> v1.answers.size() + v2.answers.size() + unknown.answers.size() == 3, 10000));
        assertEquals(Arrays.asList("success 注册成功"), v1.answers);
        assertEquals(Arrays.asList("success 注册成功"), v2.answers);
        assertEquals(Arrays.asList("failure 注册失败"), unknown.answers);
        Registration outage = new Registration();
        // With the cloud down, registration must fail with the same message as an unknown gateway;
        // finally brings the cloud back even if the wait fails.
        cloud.down = true;
        try {
            sdk.regGateWay(new Ea2pDevice(UNREGISTERED), outage);
            assertTrue(Phone.runUntil(() -> !outage.answers.isEmpty(), 10000));
        } finally {
            cloud.down = false;
        }
        assertEquals(Arrays.asList("failure 注册失败"), outage.answers);
        // The V2 gateway must have been sent a line containing cmd 00000000.
        assertTrue("the V2 handshake", Phone.runUntil(() -> cloud.gatewayLines.toString().contains("\"cmd\":\"00000000\""), 5000));

        List<Answers> sends = new ArrayList<>();
        // Each gateway gets one on sent by QR code string and one off sent by Ea2pDevice; after
        // 3.5 s each of the four callbacks must hold exactly one plain success with no errmsg.
        for (String gateway : new String[]{GATEWAY_V1, GATEWAY_V2}) {
            Answers byQrcode = new Answers();
            sdk.sendCtlCommand2Gw(gateway, OUTLET, 0, 1, byQrcode);
            Answers byDevice = new Answers();
            sdk.sendCtlCommand2Gw(new Ea2pDevice(gateway), OUTLET, 0, 0, byDevice);
            sends.addAll(Arrays.asList(byQrcode, byDevice));
        }
        Phone.runFor(3500);
        for (Answers answers : sends) {
            assertEquals(Arrays.asList("success"), answers.answers);
        }

        Answers unregistered = new Answers();
        // An unregistered gateway fails at once, with no wait, carrying the errmsg checked here.
        sdk.sendCtlCommand2Gw(UNREGISTERED, OUTLET, 0, 1, unregistered);
        assertEquals(Arrays.asList("failure 网关没有初始化，调用regGateWay初始化网关"), unregistered.answers);

        Answers status = new Answers();
        // The V1 gateway's status answers success with errmsg online.
        sdk.getGateWayStatus(new Ea2pDevice(GATEWAY_V1), status);
        assertTrue(Phone.runUntil(() -> status.answers.size() == 1, 5000));
        assertEquals("success online", status.answers.get(0));

        cloud.gatewayLines.clear();
        // Two reads go out through V1; each line CloudServer records is JSON whose advcmd hex
        // opens under OUTLET's key.
        sdk.getDeviceUtcTimeGw(GATEWAY_V1, OUTLET, new Answers());
        sdk.getDeviceVersionGw(GATEWAY_V1, new Ea2pDevice(OUTLET), new Answers());
        assertTrue(Phone.runUntil(() -> cloud.gatewayLines.size() == 2, 5000));
        List<String> reads = new ArrayList<>();
        // Not powered on; only its open method is used to decrypt.
        Ea2pDeviceStandIn outlet = new Ea2pDeviceStandIn(OUTLET, 1, 0);
        for (String line : cloud.gatewayLines) {
            JsonObject command = JsonParser.parseString(line).getAsJsonObject();
            byte[] plain = outlet.open(AESUtil.hex2bytes(command.get("advcmd").getAsString()));
            // Field p and plaintext bytes 10 and 11 identify each read, giving 8:FF01 and 8:FF02;
            // sorting removes arrival order.
            reads.add(command.get("p").getAsInt() + ":" + AESUtil.byteToHex(Arrays.copyOfRange(plain, 10, 12)));
        }
        Collections.sort(reads);
        assertEquals(Arrays.asList("8:FF01", "8:FF02"), reads);
    }

    /** A send answers once when its gateway is gone, keeps silent, answers late or answers no JSON. */
    @Test
    public void gatewaySendsAnswerOnceWhenTheGatewayFails() throws Exception {
        SocketService[] bound = new SocketService[1];
        // Binds SocketService directly through its LocalBinder and waits up to 2000 for the
        // connection.
        app.bindService(new Intent(app, SocketService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = ((SocketService.LocalBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        assertTrue(Phone.runUntil(() -> bound[0] != null, 2000));
        SocketService sockets = bound[0];
        int gone;
        // Takes a free port and closes it, leaving a port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            gone = socket.getLocalPort();
        }
        Answers unreachable = new Answers();
        // Sending to the closed port must end in the network failure message.
        sockets.sendV2("GW", "127.0.0.1", gone, "{}", 1, unreachable);
        Answers garbled = new Answers();
        // A gateway that replies not json must fail with an errmsg of its own, distinct from the
        // network one.
        sockets.sendV2("GW", "127.0.0.1", gateway("not json", 0), "{}", 1, garbled);
        // This listener never calls accept or reads: the first send starts 500 ms ahead, the
        // second must answer within 6 s, and both must hold the same single network failure.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Answers first = new Answers();
            sockets.sendV2("GW", "127.0.0.1", silent.getLocalPort(), "{}", 1, first);
            Phone.runFor(500);
            Answers second = new Answers();
            sockets.sendV2("GW", "127.0.0.1", silent.getLocalPort(), "{}", 1, second);
            assertTrue(Phone.runUntil(() -> second.answers.size() == 1, 6000));
            assertEquals(first.answers, second.answers);
            assertEquals(Arrays.asList("failure 网络发送数据异常，可能是网络断开了，请重试"), second.answers);
        }
        // Checked after the silent block, which gave the closed-port and garbled sends time to
        // answer.
        assertEquals(Arrays.asList("failure 网络发送数据异常，可能是网络断开了，请重试"), unreachable.answers);
        assertEquals(Arrays.asList("failure 失败"), garbled.answers);

        Answers late = new Answers();
        // GateWaySender runs on its own thread against a gateway that sends valid JSON only after
        // 2.5 s; within 4 s the callback must hold the network failure, not success.
        new Thread(new GateWaySender(new NetworkCtlObject(7, "0"), new GateWayConfig("127.0.0.1", gateway("{\"errcode\":0}", 2500)), late)).start();
        Phone.runFor(4000);
        assertEquals(Arrays.asList("failure 网络发送数据异常，可能是网络断开了，请重试"), late.answers);
    }

    /** A gateway on this machine that answers each line it gets with reply, after delayMillis. */
    private static int gateway(String reply, long delayMillis) throws Exception {
        // Port 0 picks a free port, and the loopback bind keeps the server local.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try {
                // Serves one connection at a time: for each line read it sleeps delayMillis, then
                // writes reply plus a newline; the next accept only happens once the client
                // closes.
                while (true) {
                    Socket socket = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (in.readLine() != null) {
                        Thread.sleep(delayMillis);
                        socket.getOutputStream().write((reply + "\n").getBytes());
                    }
                }
            } catch (Exception e) {
                // the run is over
            }
        });
        // Daemon so the endless accept loop does not keep the JVM running after the tests.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /** Each combined form answers on the path its code takes. */
    @Test
    public void combinedControlAnswersOnItsPath() {
        // Both outlets are powered on so the list form can reach each over Bluetooth.
        Ea2pDeviceStandIn outlet = new Ea2pDeviceStandIn(OUTLET, 1, 0);
        outlet.powerOn();
        Ea2pDeviceStandIn second = new Ea2pDeviceStandIn(SECOND_OUTLET, 1, 0);
        second.powerOn();
        Ea2pControlEntity on = new Ea2pControlEntity();
        on.setQrcode(OUTLET);
        on.setChannel(0);
        on.setValue(1);
        Ea2pControlEntity secondOn = new Ea2pControlEntity();
        secondOn.setQrcode(SECOND_OUTLET);
        secondOn.setChannel(0);
        secondOn.setValue(1);
        Outcome list = new Outcome();
        // The list form with no gateways answers one success for both entities; the extra second
        // shows no further answer follows.
        sdk.sendCtlCommandT(Arrays.asList(on, secondOn), Collections.emptyList(), list);
        assertTrue(Phone.runUntil(() -> list.outcomes.size() == 1, 8000));
        Phone.runFor(1000);
        assertEquals(Arrays.asList("success"), list.outcomes);
        assertEquals(1, outlet.state());
        assertEquals(1, second.state());

        Registration registered = new Registration();
        // GATEWAY_V1 must be registered before the gateway forms can succeed.
        sdk.regGateWay(new Ea2pDevice(GATEWAY_V1), registered);
        assertTrue(Phone.runUntil(() -> registered.answers.size() == 1, 10000));
        Ea2pControlEntity off = new Ea2pControlEntity();
        off.setQrcode(OUTLET);
        off.setChannel(0);
        off.setValue(0);
        Outcome gateway = new Outcome();
        Outcome nobody = new Outcome();
        Outcome single = new Outcome();
        Outcome singleNobody = new Outcome();
        Outcome listNobody = new Outcome();
        // With Bluetooth off only the gateway path remains: a registered gateway succeeds, an
        // unregistered one or an empty gateway list fails.
        Phone.setBluetooth(false);
        sdk.sendCtlCommandT(off, Collections.singletonList(GATEWAY_V1), gateway);
        sdk.sendCtlCommandT(off, Collections.singletonList(UNREGISTERED), nobody);
        sdk.sendCtlCommandT(off, GATEWAY_V1, single);
        sdk.sendCtlCommandT(off, UNREGISTERED, singleNobody);
        sdk.sendCtlCommandT(Collections.singletonList(off), Collections.emptyList(), listNobody);
        Phone.runFor(1500);
        assertEquals(Arrays.asList("success"), gateway.outcomes);
        // nobody has no answer at 1.5 s but fails within 2 s more, so its failure comes late,
        // between 1.5 and 3.5 s.
        assertTrue(nobody.outcomes.isEmpty());
        assertTrue(Phone.runUntil(() -> !nobody.outcomes.isEmpty(), 2000));
        assertEquals(Arrays.asList("failure"), nobody.outcomes);
        // Checked again to show the late failure added no second answer to gateway.
        assertEquals(Arrays.asList("success"), gateway.outcomes);
        assertTrue(Phone.runUntil(() -> !listNobody.outcomes.isEmpty(), 3000));
        assertEquals(Arrays.asList("failure"), listNobody.outcomes);
        // Checked last, after the longer waits, each form holding exactly one answer.
        assertEquals(Arrays.asList("success"), single.outcomes);
        assertEquals(Arrays.asList("failure"), singleNobody.outcomes);

        // With Bluetooth back on, the unregistered gateway form falls back to Bluetooth and turns
        // the outlet off.
        Phone.setBluetooth(true);
        Outcome bluetooth = new Outcome();
        sdk.sendCtlCommandT(off, UNREGISTERED, bluetooth);
        assertTrue(Phone.runUntil(() -> !bluetooth.outcomes.isEmpty(), 5000));
        assertEquals(Arrays.asList("success"), bluetooth.outcomes);
        assertEquals(0, outlet.state());
    }

    /** Init, pushCmd and checkGwStatus answer on the Handler; a closed port is an unknown error. */
    @Test
    public void networkCtlUtilAnswersOnTheHandler() throws Exception {
        List<Message> messages = new ArrayList<>();
        // Copies each Message with obtain, since the looper recycles the original after dispatch.
        Handler handler = new Handler(Looper.getMainLooper(), message -> messages.add(Message.obtain(message)));
        // The constructor connects to CloudServer's V1 gateway port and answers once, on what 601
        // with errmsg ready.
        NetworkCtlUtil util = new NetworkCtlUtil("127.0.0.1", CloudServer.start().gatewayV1Port(),
                MacUtil.parserQrcode(GATEWAY_V1), handler, 601, 602);
        assertTrue(Phone.runUntil(() -> messages.size() == 1, 5000));
        util.pushCmd("00000001ff", "0112233445566", handler, 10, 14);
        // pushCmd answers on what 10 and checkGwStatus on 501; sorting by what removes arrival
        // order.
        util.checkGwStatus("", "0112233445566", handler, 501, 502);
        assertTrue(Phone.runUntil(() -> messages.size() == 3, 5000));
        messages.sort((a, b) -> a.what - b.what);
        assertEquals(Arrays.asList(10, 501, 601), Arrays.asList(messages.get(0).what, messages.get(1).what, messages.get(2).what));
        assertEquals("ready", field(messages.get(2), "errmsg"));
        // ctlback starts with the second pushCmd argument, then the command 00000001ff in
        // two-character pieces, then 00 and 0000.
        assertEquals("0112233445566,00,00,00,01,ff,00,0000", field(messages.get(0), "ctlback"));
        assertEquals("online", field(messages.get(1), "errmsg"));

        int closed;
        // A port freed before use makes the constructor answer NETWORK_CTL_UNKNOW_ERROR.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        messages.clear();
        new NetworkCtlUtil("127.0.0.1", closed, MacUtil.parserQrcode(GATEWAY_V1), handler, 601, 602);
        assertTrue(Phone.runUntil(() -> messages.size() == 1, 5000));
        assertEquals(NetworkCtlUtil.NETWORK_CTL_UNKNOW_ERROR, messages.get(0).what);
    }

    /**
     * Reads one field from the JSON string stored under back in the message's data bundle.
     */
    private static String field(Message message, String name) {
        return JsonParser.parseString(message.getData().getString("back")).getAsJsonObject().get(name).getAsString();
    }

    /** The cloud calls hand the decrypted reply to their Handler; the sync tag round-trips. */
    @Test
    public void cloudCallsHandTheirReplyOn() throws Exception {
        List<String> backs = new ArrayList<>();
        // Login, PassLogin and HttpCloudSync each run on their own thread; HttpCloudSync answers
        // through the static CloudSync.syncHandler, which must be set before it starts.
        Handler handler = new Handler(Looper.getMainLooper(), message -> backs.add(message.getData().getString("back")));
        new Thread(new Login(handler, "13800000000", "1234")).start();
        new Thread(new PassLogin(handler, "alice", "secret")).start();
        CloudSync.syncHandler = handler;
        new Thread(new HttpCloudSync(7, "syncdatas", "[1,2]")).start();
        assertTrue(Phone.runUntil(() -> backs.size() == 3, 10000));
        List<String> replies = new ArrayList<>();
        for (String back : backs) {
            JsonObject reply = JsonParser.parseString(back).getAsJsonObject();
            // Login and PassLogin replies carry user, the sync reply carries datas; sorting
            // removes arrival order.
            replies.add(reply.has("user") ? reply.get("user").getAsString() : reply.get("datas").getAsString());
        }
        Collections.sort(replies);
        assertEquals(Arrays.asList("13800000000", "[1,2]", "alice"), replies);

        CloudServer cloud = CloudServer.start();
        backs.clear();
        // With the cloud down both logins still post a message, but its back value is null;
        // finally restores the cloud.
        cloud.down = true;
        try {
            new Thread(new Login(handler, "13800000000", "1234")).start();
            new Thread(new PassLogin(handler, "alice", "secret")).start();
            assertTrue(Phone.runUntil(() -> backs.size() == 2, 10000));
        } finally {
            cloud.down = false;
        }
        assertEquals(Arrays.asList(null, null), backs);

        // The sync tag stored for the app reads true after save and false after clear.
        CloudSync.saveAnsyTag(app);
        assertTrue(CloudSync.getAnsyTag(app));
        CloudSync.clearAnsyTag(app);
        assertFalse(CloudSync.getAnsyTag(app));
    }

    /** Events reach subscribers of their type on the main thread until unSubscribe. */
    @Test
    public void rxBusDeliversByTypeUntilUnsubscribed() {
        RxBus bus = RxBus.getIntanceBus();
        List<String> received = new ArrayList<>();
        // The subscriber asserts it runs on the main looper.
        Disposable disposable = bus.doSubscribe(String.class, text -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            received.add(text);
        });
        // Waits until the subscription is registered before posting.
        assertTrue(Phone.runUntil(bus::hasObservers, 2000));
        bus.post("first");
        // An Integer event must not reach the String subscriber.
        bus.post(42);
        assertTrue(Phone.runUntil(() -> !received.isEmpty(), 2000));
        // Passing the bus itself as key disposes the subscription doSubscribe made, so the later
        // post is not received.
        bus.unSubscribe(bus);
        assertTrue(disposable.isDisposed());
        bus.post("second");
        Phone.runFor(200);
        assertEquals(Arrays.asList("first"), received);

        // Subscriptions are grouped by key object: unsubscribing samePage disposes only its own,
        // and the one under page stays live.
        Object page = new Object();
        Object samePage = new Object();
        Disposable kept = bus.getObservable(String.class).subscribe(received::add);
        bus.addSubscription(page, kept);
        Disposable dropped = bus.getObservable(String.class).subscribe(received::add);
        bus.addSubscription(samePage, dropped);
        bus.unSubscribe(samePage);
        assertTrue(dropped.isDisposed());
        assertFalse(kept.isDisposed());
    }

    /** What a gateway callback answered, as "success" or "failure", with the reply's errmsg if any. */
    static class Answers extends Ea2pSdkGwSenderCallback {
        /**
         * A synchronized list, so adds from worker threads and reads from the test thread do not
         * race.
         */
        final List<String> answers = Collections.synchronizedList(new ArrayList<>());

        /**
         * Appends errmsg only when the result has an nco with a non-null errmsg: success with
         * errmsg online gives success online, and no nco gives just success.
         */
        static String text(String outcome, Ea2pSdkCtlResult result) {
            return result.nco == null || result.nco.errmsg == null ? outcome : outcome + " " + result.nco.errmsg;
        }

        @Override
        public void onSendCtlSuccess(Ea2pSdkCtlResult result) {
            answers.add(text("success", result));
        }

        @Override
        public void onSendCtlFailure(Ea2pSdkCtlResult result) {
            answers.add(text("failure", result));
        }
    }

    /**
     * Same text format as Answers, for registration callbacks.
     */
    static class Registration extends Ea2pSdkRegGwCallback {
        final List<String> answers = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onSendCtlSuccess(Ea2pSdkCtlResult result) {
            answers.add(Answers.text("success", result));
        }

        @Override
        public void onSendCtlFailure(Ea2pSdkCtlResult result) {
            answers.add(Answers.text("failure", result));
        }
    }

    /**
     * Records only success or failure, through the no-argument callbacks; the constructor passes
     * null to Ea2pSdkCallback.
     */
    static class Outcome extends Ea2pSdkCallback {
        final List<String> outcomes = new ArrayList<>();

        Outcome() {
            super(null);
        }

        @Override
        public void onSuccess() {
            outcomes.add("success");
        }

        @Override
        public void onFailure() {
            outcomes.add("failure");
        }
    }
}
