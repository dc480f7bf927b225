// STAND-IN for the WebRTC engine (device media: native libraries, camera, microphone, screen) of
// io.github.webrtc-sdk:android, used under Robolectric on the test classpath ahead of the real
// package. Same signatures as the real class for the members the app calls; no media is sent.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Signalling only. createOffer/createAnswer write SDP-like text with an "m=" and "a=msid:" line per
 * track added with addTrack; setting the local description yields one host candidate. Once both
 * descriptions are set, signalling is stable and a remote candidate was added, the connection
 * reports CONNECTED and hands out, once each, the tracks the remote text lists. Callbacks run on
 * the caller's thread.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        default void onConnectionChange(PeerConnectionState newState) {}

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;

            private Builder(String uri) {
                this.uri = uri;
            }

            public IceServer createIceServer() {
                return new IceServer(Collections.singletonList(uri));
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private final List<MediaStreamTrack> remoteTracks = new ArrayList<>();
    private final Set<String> announced = new HashSet<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private boolean remoteCandidateAdded;
    private boolean connected;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    /** Returns null: the real engine's sender is not needed by the app. */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        localTracks.add(track);
        return null;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // Constraints are ignored here, unlike the real engine, which applies them.
        create(sdpObserver, SessionDescription.Type.OFFER, signalingState != SignalingState.CLOSED);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.ANSWER, signalingState == SignalingState.HAVE_REMOTE_OFFER);
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        boolean answer = sdp.type == SessionDescription.Type.ANSWER;
        if (signalingState == SignalingState.CLOSED || answer != (signalingState == SignalingState.HAVE_REMOTE_OFFER)) {
            sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
            return;
        }
        localDescription = sdp;
        signalingState = answer ? SignalingState.STABLE : SignalingState.HAVE_LOCAL_OFFER;
        sdpObserver.onSetSuccess();
        // One fixed loopback candidate per local description, at once; the real engine gathers
        // network candidates asynchronously.
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        maybeConnect();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        boolean answer = sdp.type == SessionDescription.Type.ANSWER;
        if (signalingState == SignalingState.CLOSED || answer != (signalingState == SignalingState.HAVE_LOCAL_OFFER)) {
            sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
            return;
        }
        remoteDescription = sdp;
        signalingState = answer ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_OFFER;
        sdpObserver.onSetSuccess();
        maybeConnect();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (signalingState == SignalingState.CLOSED || remoteDescription == null) return false;
        // Any candidate counts, whatever its content; the real engine uses it to reach the peer.
        remoteCandidateAdded = true;
        maybeConnect();
        return true;
    }

    /** Closes without callbacks and disposes the remote tracks, as the real dispose does. */
    public void dispose() {
        signalingState = SignalingState.CLOSED;
        for (MediaStreamTrack track : remoteTracks) track.dispose();
    }

    private void create(SdpObserver sdpObserver, SessionDescription.Type type, boolean allowed) {
        if (!allowed) {
            sdpObserver.onCreateFailure("Called in wrong state: " + signalingState);
            return;
        }
        StringBuilder text = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (MediaStreamTrack track : localTracks) {
            text.append("m=").append(track.kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:stream ").append(track.id()).append("\r\n");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(type, text.toString()));
    }

    private void maybeConnect() {
        // Only CONNECTED is ever reported; the real engine also reports connecting, failure and
        // disconnection.
        if (signalingState != SignalingState.STABLE || localDescription == null || remoteDescription == null || !remoteCandidateAdded) return;
        if (!connected) {
            connected = true;
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        }
        String kind = "";
        for (String line : remoteDescription.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=msid:") && announced.add(line)) {
                String id = line.substring(line.lastIndexOf(' ') + 1);
                MediaStreamTrack track = MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind) ? new VideoTrack(id) : new AudioTrack(id);
                remoteTracks.add(track);
                observer.onAddTrack(new RtpReceiver(track), new MediaStream[0]);
            }
        }
    }
}
