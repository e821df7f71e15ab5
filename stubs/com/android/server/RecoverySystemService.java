/*
 * Stand-in for the phone's recovery service behind RecoverySystem: it keeps the command that
 * would go to the bootloader control block, and has room for every update. Tests register it as
 * the "recovery" service.
 */
package com.android.server;

import android.os.IRecoverySystem;

public class RecoverySystemService extends IRecoverySystem.Default {
    /** The last command given to setupBcb. */
    public String command;

    @Override
    public boolean setupBcb(String command) {
        this.command = command;
        return true;
    }

    @Override
    public boolean allocateSpaceForUpdate(String packageFile) {
        return true;
    }
}
