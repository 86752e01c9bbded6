/*
 * The callback InstallReferrer reports to. The game's C# side implements this interface through
 * an AndroidJavaProxy and hands it to Initialize.
 */
package com.zendalin.unity.install_referrer;

public interface IInstallReferrerListener {
    void OnServiceDisconnected();
}
