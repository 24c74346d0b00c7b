/*
 * Forwards one energy-level sample and its voice-detected flag to the owning recognition task's
 * energy listener, when run as a Runnable.
 */
package com.ixnotec.dragon.toolkit.elvis;

final class EnergyLevelNotifyTask implements Runnable
{
    final float energyLevel;
    final boolean voiceDetected;
    final RecognitionTaskCallback owner;

    EnergyLevelNotifyTask(RecognitionTaskCallback owner, float energyLevel, boolean voiceDetected)
    {
        this.owner = owner;
        this.energyLevel = energyLevel;
        this.voiceDetected = voiceDetected;
    }

    @Override
    public final void run()
    {
        // Skipped when another task has since become current, so a stale sample never reaches the
        // listener.
        if(owner.task.base.currentTask != owner.task)
        {
            return;
        }
        
        if(owner.task.energyListener != null)
            owner.task.energyListener.onEnergyLevelAvailable(energyLevel, voiceDetected);
    }
}
