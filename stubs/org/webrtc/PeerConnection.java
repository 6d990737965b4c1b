/*
 * Stand-in for WebRTC's org.webrtc.PeerConnection. No WebRTC build that runs on a JVM is served
 * (the library is native code for Android devices), so the org.webrtc package here is a plain
 * stand-in holding only the names and members that CallActivity calls. It moves no media. It keeps
 * the signalling state of one connection, writes its offers and answers from its own state (session
 * id and version, ICE credentials, its tracks, the media sections of the remote offer), takes remote
 * descriptions and candidates only where the state allows them, and hands out one host candidate per
 * media section once the local description is set.
 */
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class PeerConnection {

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
    }

    /** A STUN/TURN server; the stand-in gathers host candidates only and uses none. */
    public static class IceServer {
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    // RFC 8445 host priority: type preference 126, local preference 65535, component 1
    private static final long HOST_PRIORITY = (126L << 24) + (65535L << 8) + (256 - 1);

    private final Observer observer;
    // Observer calls come later, as from WebRTC's signalling thread.
    private final Handler signalingThread = new Handler(Looper.getMainLooper());
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final String iceUfrag = randomToken(4);
    private final String icePwd = randomToken(24);
    private final List<VideoTrack> tracks = new ArrayList<>();
    private final List<String> trackStreamIds = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private int sessionVersion = 1;
    private SignalingState state = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean gathered;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void addTrack(VideoTrack track, List<String> streamIds) {
        tracks.add(track);
        trackStreamIds.add(streamIds.isEmpty() ? "-" : streamIds.get(0));
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (state == SignalingState.CLOSED) {
            // Both results arrive before createOffer returns, on the caller's thread, whereas
            // WebRTC calls its SdpObserver later from its signalling thread; the same holds for
            // the other description calls here.
            sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            return;
        }
        List<String> mids = new ArrayList<>();
        StringBuilder sections = new StringBuilder();
        // With no track, one recvonly video section is still offered, whereas WebRTC under Unified
        // Plan with no transceiver offers no media section at all.
        for (int i = 0; i < Math.max(1, tracks.size()); i++) {
            String mid = String.valueOf(i);
            mids.add(mid);
            // Only VP8 at payload 96 is offered, with no rtcp-fb, extmap or ssrc lines, whereas
            // WebRTC lists all the codecs it supports along with retransmission and feedback
            // entries.
            appendSection(sections, "video", "96", "a=rtpmap:96 VP8/90000", mid,
                    i < tracks.size() ? "sendrecv" : "recvonly", "actpass", i);
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, header(mids) + sections));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (state != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state: " + state);
            return;
        }
        // Each remote media section gets one answer section; the local tracks go to the video ones in turn.
        List<String> mids = new ArrayList<>();
        StringBuilder sections = new StringBuilder();
        int nextTrack = 0;
        for (List<String> section : mediaSections(remoteDescription.description)) {
            String[] mLine = section.get(0).substring(2).split(" ");
            String payload = mLine.length > 3 ? mLine[3] : "0";
            String mid = attribute(section, "a=mid:", String.valueOf(mids.size()));
            String rtpmap = attribute(section, "a=rtpmap:" + payload + " ", null);
            String remoteDirection = direction(section);
            boolean remoteSends = remoteDirection.equals("sendrecv") || remoteDirection.equals("sendonly");
            boolean remoteReceives = remoteDirection.equals("sendrecv") || remoteDirection.equals("recvonly");
            int track = mLine[0].equals("video") && remoteReceives && nextTrack < tracks.size() ? nextTrack++ : -1;
            String direction = track >= 0 ? (remoteSends ? "sendrecv" : "sendonly") : (remoteSends ? "recvonly" : "inactive");
            mids.add(mid);
            appendSection(sections, mLine[0], payload, rtpmap == null ? null : "a=rtpmap:" + payload + " " + rtpmap, mid, direction, "active", track);
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, header(mids) + sections));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = applyDescription(sdp, true);
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        if (!gathered) {
            gathered = true;
            gatherCandidates();
        }
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = applyDescription(sdp, false);
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
    }

    /** Takes a remote candidate for one of the remote description's media sections. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (state == SignalingState.CLOSED || remoteDescription == null || candidate.sdp == null) {
            return false;
        }
        int sectionCount = mediaSections(remoteDescription.description).size();
        String line = candidate.sdp.startsWith("a=") ? candidate.sdp.substring(2) : candidate.sdp;
        // The section is found by sdpMLineIndex alone, and sdpMid is never compared; WebRTC looks
        // the section up by sdpMid when it is set, and parses the whole candidate line instead of
        // counting its fields.
        if (candidate.sdpMLineIndex < 0 || candidate.sdpMLineIndex >= sectionCount || !line.startsWith("candidate:")
                || line.split(" ").length < 8) {
            return false;
        }
        remoteCandidates.add(candidate);
        return true;
    }

    public void close() {
        state = SignalingState.CLOSED;
    }

    /** Moves the signalling state as RFC 8829 allows; returns the error, or null. */
    private String applyDescription(SessionDescription sdp, boolean local) {
        if (state == SignalingState.CLOSED) {
            return "Called in wrong state: closed";
        }
        // A description with no media section is refused here, though WebRTC parses and accepts
        // one.
        if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")
                || mediaSections(sdp.description).isEmpty()) {
            return "Failed to parse SessionDescription.";
        }
        SignalingState own = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState other = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        if (sdp.type == SessionDescription.Type.OFFER && (state == SignalingState.STABLE || state == own)) {
            state = own;
            return null;
        }
        if (sdp.type == SessionDescription.Type.ANSWER && state == other) {
            state = SignalingState.STABLE;
            return null;
        }
        return "Failed to set " + (local ? "local " : "remote ") + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + state;
    }

    /** One host candidate per local media section, on the bundled transport. */
    private void gatherCandidates() {
        // WebRTC gathers on every network interface, and with STUN or TURN servers it also gathers
        // server-reflexive and relay candidates; here the only address is loopback, on one port
        // shared by all sections.
        String address = InetAddress.getLoopbackAddress().getHostAddress();
        long port = 1024 + sessionId % (65536 - 1024);
        List<List<String>> sections = mediaSections(localDescription.description);
        for (int i = 0; i < sections.size(); i++) {
            final IceCandidate candidate = new IceCandidate(attribute(sections.get(i), "a=mid:", String.valueOf(i)), i,
                    "candidate:" + Math.abs(address.hashCode()) + " 1 udp " + HOST_PRIORITY + " " + address + " " + port
                            + " typ host generation 0 ufrag " + iceUfrag);
            signalingThread.post(new Runnable() {
                @Override
                public void run() {
                    if (state != SignalingState.CLOSED) {
                        observer.onIceCandidate(candidate);
                    }
                }
            });
        }
    }

    private String header(List<String> mids) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 ")
                .append(InetAddress.getLoopbackAddress().getHostAddress()).append("\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n")
                .append("a=group:BUNDLE ").append(String.join(" ", mids)).append("\r\n");
        return sdp.toString();
    }

    private void appendSection(StringBuilder sdp, String kind, String payload, String rtpmap, String mid,
                               String direction, String setup, int track) {
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payload).append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                .append("a=ice-pwd:").append(icePwd).append("\r\n")
                .append("a=fingerprint:sha-256 ").append(fingerprint()).append("\r\n")
                .append("a=setup:").append(setup).append("\r\n")
                .append("a=mid:").append(mid).append("\r\n")
                .append("a=").append(direction).append("\r\n")
                .append("a=rtcp-mux\r\n");
        if (rtpmap != null) {
            sdp.append(rtpmap).append("\r\n");
        }
        if (track >= 0 && track < tracks.size()) {
            sdp.append("a=msid:").append(trackStreamIds.get(track)).append(' ').append(tracks.get(track).id()).append("\r\n");
        }
    }

    /** SHA-256 of this session's id and ICE credentials, written as colon-separated hex. */
    private String fingerprint() {
        try {
            // No DTLS certificate exists here, so this digest matches no certificate; WebRTC
            // writes the SHA-256 fingerprint of the certificate it generates for the connection.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((sessionId + iceUfrag + icePwd).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The lines of each media section ("m=" line first). */
    private static List<List<String>> mediaSections(String sdp) {
        List<List<String>> sections = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<String>());
            }
            if (!sections.isEmpty()) {
                sections.get(sections.size() - 1).add(line);
            }
        }
        return sections;
    }

    private static String attribute(List<String> section, String prefix, String fallback) {
        for (String line : section) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return fallback;
    }

    private static String direction(List<String> section) {
        for (String line : section) {
            if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
                return line.substring(2);
            }
        }
        return "sendrecv";
    }

    private static String randomToken(int length) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(TOKEN_CHARS.charAt(RANDOM.nextInt(TOKEN_CHARS.length())));
        }
        return token.toString();
    }
}
