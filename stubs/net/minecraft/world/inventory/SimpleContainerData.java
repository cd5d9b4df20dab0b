// Stand-in for Minecraft's SimpleContainerData, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.inventory;

/** ContainerData backed by an int array. */
public class SimpleContainerData implements ContainerData {
    private final int[] ints;

    public SimpleContainerData(int size) {
        this.ints = new int[size];
    }

    @Override
    public int get(int index) {
        return ints[index];
    }

    @Override
    public void set(int index, int value) {
        ints[index] = value;
    }

    @Override
    public int getCount() {
        return ints.length;
    }
}
