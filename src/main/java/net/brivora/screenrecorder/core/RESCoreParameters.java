package net.brivora.screenrecorder.core;

/**
 * The push's core settings. RecordService2 creates one and keeps it; nothing reads it yet, so it
 * holds nothing: the recorder and the sender take their sizes and bitrate as arguments.
 */
public class RESCoreParameters {
}
