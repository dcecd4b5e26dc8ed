// Stand-in for top.oply.opuslib's obfuscated completion listener (the opuslib AAR is not served):
// a() is called once playback of a file has ended.
package top.oply.opuslib;

public interface a {
    void a();
}
