// Stand-in for Fresco 1.3.0's NativeMemoryChunk, whose native library can't load on the JVM host: the same chunk on the Java heap.
package com.facebook.imagepipeline.memory;

import java.io.Closeable;

public class NativeMemoryChunk implements Closeable {
    private byte[] memory;
    private final int size;

    public NativeMemoryChunk(int size) {
        this.size = size;
        memory = new byte[size];
    }

    public NativeMemoryChunk() {
        this(0);
    }

    public synchronized void close() {
        memory = null;
    }

    public synchronized boolean isClosed() {
        return memory == null;
    }

    public int getSize() {
        return size;
    }

    public synchronized int write(int offset, byte[] source, int sourceOffset, int count) {
        // Unlike the native chunk, this runs no closed-state or bounds check first.
        int n = Math.min(Math.max(0, size - offset), count);
        System.arraycopy(source, sourceOffset, memory, offset, n);
        return n;
    }

    public synchronized int read(int offset, byte[] target, int targetOffset, int count) {
        int n = Math.min(Math.max(0, size - offset), count);
        System.arraycopy(memory, offset, target, targetOffset, n);
        return n;
    }

    public synchronized byte read(int offset) {
        return memory[offset];
    }

    public void copy(int offset, NativeMemoryChunk other, int otherOffset, int count) {
        System.arraycopy(memory, offset, other.memory, otherOffset, count);
    }

    public long getNativePtr() {
        // Not an address here: the identity hash only numbers the chunk and may repeat.
        return System.identityHashCode(this);
    }
}
