/*
 * A dealer at work: a player hires a trusted customer with a burner phone and stocks him
 * by hand. From level ticks alone the dealer picks a buyer standing out of his reach, walks to her
 * and sells, booking his owner's takings.
 */
package com.obnerel.streettrade.dealer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.trade.Product;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class DealerTest {

    /** A buyer ten blocks away, who never moves herself, gets served within 400 ticks. */
    @Test
    void aDealerWalksToABuyerOutOfReachAndSells() {
        Launcher.Boot boot = Launcher.start(Dist.DEDICATED_SERVER);
        ServerLevel level = boot.overworld();
        BlockPos spot = new BlockPos(-8800, 1, 8800);
        CitizenEntity buyer = StreetPeople.spawn(level, spot, StreetPeople.CUSTOMER);
        CompoundTag prices = new CompoundTag();
        prices.putInt(Product.WEED.key(), 1000);
        StreetPeople.data(buyer).put("Prices", prices);
        StreetPeople.data(buyer).putLong("NextDemandAt", 0L);
        buyer.setNoAi(true);
        CitizenEntity dealer = StreetPeople.spawn(level, spot.east(10), StreetPeople.CUSTOMER);
        ServerPlayer boss = new ServerPlayer(boot.server(), level, new GameProfile(UUID.randomUUID(), "boss"));

        Config.DEALER_MIN_PURCHASES.set(0);
        Config.DEALER_HIRE_DOLLARS.set(0);
        try {
            boss.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BURNER_PHONE.get()));
            dealer.interact(boss, InteractionHand.MAIN_HAND);
        } finally {
            Config.DEALER_MIN_PURCHASES.set(Config.DEALER_MIN_PURCHASES.getDefault());
            Config.DEALER_HIRE_DOLLARS.set(Config.DEALER_HIRE_DOLLARS.getDefault());
        }
        assertEquals(StreetPeople.DEALER, dealer.roleId(), "the phone hired him");
        boss.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WEED_BAG.get(), 5));
        dealer.interact(boss, InteractionHand.MAIN_HAND);

        for (int tick = 0; tick < 400 && Dealer.takings(dealer) == 0; tick++) boot.server().tick(() -> true);
        assertTrue(Dealer.takings(dealer) > 0, "he sold to her and booked the takings");
        assertTrue(dealer.distanceTo(buyer) <= 2.5, "standing beside her: " + dealer.distanceTo(buyer));
    }
}
