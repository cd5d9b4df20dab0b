/*
 * Game tests for two stores that live on the server level: the starter-gift record and the dealer
 * mailbox. Each test gets its store with get(level), uses fresh random UUIDs so state left by
 * other runs in the same level cannot clash, checks the results and then calls succeed.
 */
package com.obnerel.streettrade.gametest;

import com.obnerel.streettrade.dealer.DealerMailbox;
import com.obnerel.streettrade.supplier.StarterGifts;
import com.obnerel.streettrade.supplier.SupplierType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Pins two behaviours: the starter gift is given once per player and supplier type,
 * and goods left for a dead dealer's owner wait in the mailbox.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public class LevelStoreGameTests {

    /**
     * Template both tests use; PrefixGameTestTemplate(false) makes the name be used as is, without
     * the class-name prefix.
     */
    private static final String PLATFORM = "gametest_platform";

    /** The starter gift is given once per player and supplier type, not once ever. */
    @GameTest(template = PLATFORM)
    public static void starterGiftOnlyOncePerPlayerAndType(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        StarterGifts gifts = StarterGifts.get(level);
        UUID player = UUID.randomUUID();
        UUID otherPlayer = UUID.randomUUID();

        // The order has, claim, claim, has checks that claim returns true only the first time and
        // that has reports the claim afterwards.
        helper.assertTrue(!gifts.has(player, SupplierType.SEEDS), "nothing given yet");
        helper.assertTrue(gifts.claim(player, SupplierType.SEEDS), "first claim gives");
        helper.assertTrue(!gifts.claim(player, SupplierType.SEEDS), "second claim of the same type gives nothing");
        helper.assertTrue(gifts.has(player, SupplierType.SEEDS), "remembered");
        // Claims for SPORES and for otherPlayer must still give, so the key is the pair of player
        // and type, not either alone.
        helper.assertTrue(gifts.claim(player, SupplierType.SPORES), "another supplier type still gives");
        helper.assertTrue(gifts.claim(otherPlayer, SupplierType.SEEDS), "another player still gets his own");
        helper.succeed();
    }

    /** Goods owed to the owner are kept in the mailbox, keyed by the owner, together with the
     * cash. Only what did not fit comes back, to be dropped. */
    @GameTest(template = PLATFORM)
    public static void deadDealerGoodsWaitForTheOfflineOwner(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        DealerMailbox box = DealerMailbox.get(level);
        UUID owner = UUID.randomUUID();

        List<ItemStack> goods = new ArrayList<>();
        // With the expected outcome, 256 of these 259 single-paper stacks are kept and 259 - 256 =
        // 3 come back in rest, which pins a limit of 256 stacks per owner.
        for (int i = 0; i < 259; i++) {
            goods.add(new ItemStack(Items.PAPER));
        }
        List<ItemStack> rest = box.keep(owner, "Tester", goods, 1234L);
        helper.assertTrue(rest.size() == 3, "overflow handed back to drop: " + rest.size());
        helper.assertTrue(box.waiting(owner) == 256, "stacks kept: " + box.waiting(owner));
        // The cash is kept in full even though some goods did not fit.
        helper.assertTrue(box.cash(owner) == 1234L, "cash kept: " + box.cash(owner));
        helper.succeed();
    }
}
