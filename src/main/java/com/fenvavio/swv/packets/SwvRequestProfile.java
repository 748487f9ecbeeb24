/*
 * Asks the target for profiling data with a one-byte request and parses the reply into the header
 * from SwvProfileHeader.getDefault(), between calls to preFixup and postFixup. The reply holds
 * four one-byte header fields, then count data groups, each followed by its per-function rows.
 * getOverrun and getProfileHeader expose the results once handleReplyPayload has run.
 */
package com.fenvavio.swv.packets;

import com.fenvavio.debugcommon.swv.SwvPacket;
import com.fenvavio.swv.Activator;
import com.fenvavio.swv.model.SwvDataModel;
import com.fenvavio.swv.views.profile.model.SwvProfileDataGroup;
import com.fenvavio.swv.views.profile.model.SwvProfileDataItem;
import com.fenvavio.swv.views.profile.model.SwvProfileHeader;

/**
 * This class gets all the data for the profiling and constructs the SwvProfileHeader
 */
public class SwvRequestProfile extends SwvPacket {
    public final static boolean extraDebug = false;
    private final static int LENGTH = 1;

    private SwvProfileHeader profileHeader;
    /**
     * Set to true once any group's lost byte has the overrun bit; nothing here sets it back to
     * false.
     */
    private boolean overrun = false;

    public SwvRequestProfile() {
        super((byte) 0x22);
        byte[] buffer = getPayload(LENGTH);
        buffer[0] = 1;
    }

    @Override
    protected void formatPayload(StringBuilder sb, byte[] buffer, int offset, int comLength) {
        formatBuffer(sb, buffer, offset, Math.min(16, comLength));
    }

    public boolean getOverrun() {
        return overrun;
    }

    public SwvProfileHeader getProfileHeader() {
        return profileHeader;
    }

    @Override
    protected int handleReplyPayload(boolean exception, byte[] data, int index, int length) {
        // Stays 0 for an exception reply or a parse failure; otherwise it takes the value returned
        // by postFixup.
        int rc = 0;
        try {
            if (exception) {
                return rc;
            }
            StringBuilder sb = new StringBuilder();
            formatBuffer(sb, data, index, length);
            Activator.getDefault().trace(new StringBuilder("Profile:").append(sb.toString()).toString());
            profileHeader = SwvProfileHeader.getDefault();
            profileHeader.preFixup();
            profileHeader.count = data[index++];
            profileHeader.numLost = data[index++];
            profileHeader.coverage = data[index++];
            profileHeader.overlapped = data[index++];
            // Becomes the sum of every group's unknownCount and every row's functionSamples across
            // all groups.
            profileHeader.totalSamples = 0;
            for (int i = 0; i < profileHeader.count; i++) {
                SwvProfileDataGroup dg = profileHeader.getDataGroup(i);
                // Each group starts with 21 fixed bytes: index 1, rows 2, cpiBytes 1, lost 1,
                // unknownCount 4, unknownAddress 4 and currentTime 8.
                dg.index = data[index++];
                dg.rows = bytes2short(data, index);
                index += 2;
                dg.cpiBytes = data[index++];
                dg.lost = data[index++];
                if ((dg.lost & SwvDataModel.LOST_OVERRUN) != 0) {
                    overrun  = true;
                    Activator.getDefault().trace("Overrun");
                }
                dg.unknownCount = bytes2int(data, index);
                profileHeader.totalSamples += dg.unknownCount;
                index += 4;
                dg.unknownAddress = bytes2int(data, index);
                index += 4;
                dg.currentTime = bytes2double(data, index);
                index += 8;
                if (dg.cpiBytes != 0) {
                    // Counter slot 0 reuses currentTime, so only the remaining slots come from the
                    // reply, 8 bytes each; with four slots that is 24 bytes.
                    dg.performanceCounters[0].value = dg.currentTime;
                    for (int i2 = 1; i2 < dg.performanceCounters.length; i2++) {
                        dg.performanceCounters[i2].value = bytes2double(data, index);
                        index += 8;
                    }
                }
                // Each row takes 40 fixed bytes plus the name and its terminator, so a row named
                // main without coverage uses 45 bytes.
                for (int j = 0; j < dg.rows; j++) {
                    int funcIndex = bytes2int(data, index);
                    index += 4;
                    String functionName = bytes2String(data, index);
                    // The index moves past the name's characters and one terminator byte, which
                    // assumes one byte per character.
                    index += functionName.length() + 1;
                    SwvProfileDataItem di = dg.getDataItem(functionName);
                    di.functionID = funcIndex;
                    di.rawFunctionName = functionName;
                    di.currentTime = dg.currentTime;
                    di.functionStartAddress = bytes2int(data, index);
                    index += 4;
                    di.functionEndAddress = bytes2int(data, index);
                    index += 4;
                    di.functionSamples = bytes2int(data, index);
                    profileHeader.totalSamples += di.functionSamples;
                    index += 4;
                    di.firstInTime = bytes2double(data, index);
                    index += 8;
                    di.lastInTime = bytes2double(data, index);
                    index += 8;
                    di.sepTime = bytes2double(data, index);
                    index += 8;
                    // When coverage is non-zero, a 2-byte size precedes the bitmap, which is
                    // copied into a new array of exactly that size.
                    if (profileHeader.coverage > 0) {
                        di.coverageBitmapSizeInBytes = bytes2short(data, index);
                        index += 2;
                        di.coverageBitmap = new byte[di.coverageBitmapSizeInBytes];
                        System.arraycopy(data, index, di.coverageBitmap, 0, di.coverageBitmapSizeInBytes);
                        index += di.coverageBitmapSizeInBytes;
                    }
                }
            }
            rc = profileHeader.postFixup();
            Activator.getDefault().trace(new StringBuilder("Hdr=").append(profileHeader.format(0)).toString());
        } catch (Exception e) {
            Activator.getDefault().reportException(e);
        }
        return rc;
    }
}
