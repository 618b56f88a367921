/*
 * Collects a frame's fragments in a 1 MiB buffer and returns the joined bytes once fragment
 * maxFrag is stored; before that it returns null. Each call counts one fragment, and the data is
 * kept only when frag equals that count. A different streamId restarts both the count and the
 * write offset, and so does the -1 that is set after a finished frame.
 */
package com.xm.sdk.interfaces.av;

public class FrameReassembler {

  private byte[] buffer = new byte[1024*1024];
  private int streamId;
  private int writeOffset;
  private int fragmentCount;

  public byte[] assemble(byte[] data, int dataType, int streamId, int maxFrag,
      int frag) {
    if (this.streamId == -1 || this.streamId != streamId) {
      this.streamId = streamId;
      fragmentCount = 0;
      writeOffset = 0;
    }

    fragmentCount++;
    if (fragmentCount != frag) {
      return null;
    }

    if (frag == maxFrag) {

      // write buffer
      System.arraycopy(data, 0, buffer, writeOffset, data.length);
      writeOffset += data.length;

      byte[] out = new byte[writeOffset];
      System.arraycopy(buffer, 0, out, 0, writeOffset);

      this.streamId = -1;
      return out;

    } else if (frag < maxFrag) {

      // write buffer
      System.arraycopy(data, 0, buffer, writeOffset, data.length);
      writeOffset += data.length;

      return null;
    } else {

      // throw away all buffer
      writeOffset = 0;

      return null;
    }


  }

}
