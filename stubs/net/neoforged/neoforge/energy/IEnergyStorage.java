// Stand-in for NeoForge's IEnergyStorage, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.energy;

/** A store of energy units that can take and give energy. */
public interface IEnergyStorage {
    /** Adds up to maxReceive units; returns how many were (or, simulated, would be) taken. */
    int receiveEnergy(int maxReceive, boolean simulate);

    /** Removes up to maxExtract units; returns how many were (or would be) removed. */
    int extractEnergy(int maxExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
