/*
 * Applies a dose server-side and keeps per-player consumption state in a data attachment. consume
 * grants the high effects, queues a comedown, records last use and raised addiction, extends the
 * look timers, then calls update at once. update runs once a second from the player tick, only for
 * players that already carry state, and also after calmex and resend: it decays addiction, fires a
 * due comedown, works out the withdrawal stage, keeps its effects, hurts at stage three and sends
 * the look flags. Flags go out only when they differ from sentFlags, which resend sets to -1 on
 * login, respawn and dimension change. onSleep uses the same stage and no-sleep window.
 */
package com.obnerel.streettrade.consume;

import com.obnerel.streettrade.ServerConfig;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.mix.MixData;
import com.obnerel.streettrade.network.ConsumeLookPayload;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModComponents;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The consumption simulation: applies a dose, holds the per-group addiction
 * and use clock, and once a second runs decay, comedown, withdrawal and the
 * looks. Everything here runs server-side; the client only receives the
 * look flags.
 */
@EventBusSubscriber(modid = "streettrade")
public final class Consumption {

  /** Advancement awarded when a player takes a dose. */
  public static final ResourceLocation FIRST_HIT = ResourceLocation.fromNamespaceAndPath(
      "streettrade", "street/first_hit");

  /** Ticks between updates. */
  static final int INTERVAL = 20;
  /** Duration of the withdrawal effects, in ticks. */
  static final int WITHDRAWAL_TICKS = 100;
  /** Remaining ticks below which a kept effect is renewed. */
  static final int RENEW_BELOW = 50;

  private Consumption() {}

  /**
   * Read on every call, so switching it off takes effect at the next update, which then clears
   * withdrawal effects and looks.
   */
  public static boolean enabled() {
    return ServerConfig.get(ServerConfig.CONSUMPTION_ENABLED);
  }

  /** The player's consumption state attachment. */
  public static ConsumeState state(Player player) {
    // getData creates the attachment when it is absent, so paths that must not attach state check
    // hasData first.
    return player.getData(ModConsume.STATE.get());
  }

  /** Does not take the dose: the caller removes it. */
  public static boolean consume(ServerPlayer player, Ware ware, ItemStack dose) {
    // The level's game time is the clock for every timer held in the state.
    return consume(player, ware, dose, player.level().getGameTime());
  }

  /**
   * Returns false and changes nothing when disabled, otherwise always true; the dose stack is only
   * read, for its grade and mix component.
   */
  public static boolean consume(ServerPlayer player, Ware ware, ItemStack dose, long now) {
    if (!enabled()) {
      return false;
    }
    ConsumeState e = state(player);
    Group group = ware.group();

    // Addiction is read before this dose counts.
    double tolerance = e.addiction(group);
    int grade = Grade.of(dose);
    // Uses the pre-dose addiction, so the dose being taken never shortens its own high.
    int high = highTicks(ware, grade, tolerance);

    // A high enough grade adds one level, unless addiction has already
    // reached the tolerance strength.
    int bonus = grade >= ServerConfig.CONSUMPTION_STRONGER_FROM_GRADE.get()
        && tolerance < ServerConfig.CONSUMPTION_TOLERANCE_STRENGTH.get() ? 1 : 0;

    // One visible effect carries the timer; the ware's effects under it are
    // hidden.
    player.addEffect(own(ModConsume.HIGH, high, 0));
    // Every part lasts as long as the high; a part of amplifier 1 with the bonus is applied at
    // amplifier 2.
    for (Ware.Part part : ware.highParts()) {
      player.addEffect(plain(part.effect(), high, part.amplifier() + bonus));
    }

    // Each logged mix effect may add a hidden bonus effect.
    MixData mix = dose.get(ModComponents.MIX.get());
    if (mix != null) {
      for (ResourceLocation effectId : mix.effects()) {
        // Only the path is matched, so the id's namespace is ignored; names without a bonus give
        // null and are skipped.
        var bonusEffect = mixBonus(effectId.getPath());
        if (bonusEffect != null) {
          player.addEffect(plain(bonusEffect, high, 0));
        }
      }
    }

    // The comedown is due when the high ends.
    if (ware.comedownSeconds() > 0) {
      // Wares with no comedown seconds queue nothing and leave any pending comedown as it is.
      queueComedown(e, ware, now + high);
    }

    // The last use restarts both the one-day grace before decay and the idle time that withdrawal
    // counts from.
    e.setLastUse(group, now);
    e.setAddiction(group, tolerance + ware.addiction());

    // Look bits: 1 red eyes, 2 pupils, 4 nose, 8 sweat, 0x10 trip.
    int looks = ware.looks();
    if ((looks & Looks.RED_EYES) != 0) {
      // Math.max means a shorter later high never cuts short a look an earlier dose set.
      e.redEyesUntil = Math.max(e.redEyesUntil, now + high);
    }
    if ((looks & Looks.PUPILS) != 0) {
      e.pupilsUntil = Math.max(e.pupilsUntil, now + high);
    }
    if ((looks & Looks.TRIP) != 0) {
      e.tripUntil = Math.max(e.tripUntil, now + high);
    }
    if ((looks & Looks.SWEAT) != 0) {
      e.sweatUntil = Math.max(e.sweatUntil, now + high);
    }
    if ((looks & Looks.NOSE) != 0) {
      // The nose look runs on its own configured seconds rather than the high's length.
      e.noseUntil = Math.max(e.noseUntil,
          now + ServerConfig.CONSUMPTION_NOSE_SECONDS.get() * 20L);
    }

    // Running update now sends the new look flags this tick instead of at the next whole second.
    update(player, now);
    award(player);
    return true;
  }

  /**
   * Only one comedown is queued at a time: the heavier one is kept. If a
   * crystal comedown is the one dropped, its no-sleep window still applies.
   */
  static void queueComedown(ConsumeState state, Ware ware, long at) {
    // An empty key means nothing is queued; a key that no longer names a ware is treated the same
    // and overwritten.
    Ware pending = state.comedownWare.isEmpty() ? null : Ware.byKey(state.comedownWare);
    if (pending == null) {
      state.comedownWare = ware.key();
      state.comedownAt = at;
      return;
    }

    // The comparison is strict, so on equal weight the pending comedown is kept.
    Ware raised = comedownWeight(ware) > comedownWeight(pending) ? ware : pending;
    Ware allowed = raised == ware ? pending : ware;
    // allowedAt is the dropped comedown's own due time, so its no-sleep window starts when it
    // would have fired.
    long allowedAt = allowed == ware ? at : state.comedownAt;

    if (allowed == Ware.CRYSTAL && raised != Ware.CRYSTAL) {
      state.noSleepUntil = Math.max(state.noSleepUntil,
          allowedAt + Ware.CRYSTAL.comedownSeconds() * 20L);
    }

    state.comedownWare = raised.key();
    // The kept comedown fires at the later of the two times, even when it is the earlier-queued
    // one.
    state.comedownAt = Math.max(state.comedownAt, at);
  }

  /** Length, with every comedown effect's levels counted in. */
  public static long comedownWeight(Ware ware) {
    // Example: a 30-second comedown with parts of amplifier 0 and 1 weighs 30 × (1 + 1 + 2) = 120;
    // negative seconds weigh 0.
    long weight = 1;
    for (Ware.Part part : ware.comedownParts()) {
      weight += part.amplifier() + 1;
    }
    return Math.max(0, ware.comedownSeconds()) * weight;
  }

  /**
   * Starts a CALMEX period: addiction decays faster and withdrawal is eased
   * by one stage.
   */
  public static boolean calmex(ServerPlayer player, long now) {
    if (!enabled()) {
      return false;
    }
    ConsumeState e = state(player);
    // The period is set afresh from now, not added to one still running; with 0.5 days and a
    // 24000-tick day it ends 12000 ticks later.
    e.calmexUntil = now
        + Math.round(ServerConfig.CONSUMPTION_CALMEX_DAYS.get()
            * CalendarBridge.dayTicks());
    update(player, now);
    return true;
  }

  /** High duration, lengthened by grade and shortened by addiction. */
  public static int highTicks(Ware ware, int grade, double addiction) {
    // Example: 60 seconds is 1200 ticks; clamped grade 2 at 10 percent gives ×1.2 = 1440;
    // addiction 50 with a tolerance max of 40 gives ×(1 − 0.5 × 0.4) = 0.8, so 1152 ticks.
    double ticks = ware.highSeconds() * 20.0;
    ticks *= 1.0 + Grade.clamp(grade) * ServerConfig.CONSUMPTION_GRADE_PERCENT.get() / 100.0;
    ticks *= 1.0 - Math.min(100.0, addiction) / 100.0
        * ServerConfig.CONSUMPTION_TOLERANCE_MAX.get() / 100.0;
    // Addiction above 100 counts as 100, and the result never drops below one second.
    return Math.max(20, (int) Math.round(ticks));
  }

  /** The bonus effect for a mix effect name, or null if it has none. */
  static Holder<MobEffect> mixBonus(String effect) {
    switch (effect) {
      case "energetic":
        return MobEffects.MOVEMENT_SPEED;
      case "glowing":
        return MobEffects.GLOWING;
      case "nauseous":
        return MobEffects.CONFUSION;
      case "sleepy":
        return MobEffects.MOVEMENT_SLOWDOWN;
      case "focused":
        return MobEffects.DIG_SPEED;
      case "floaty":
        return MobEffects.SLOW_FALLING;
      default:
        return null;
    }
  }

  /** A visible effect with an icon. */
  static MobEffectInstance own(Holder<MobEffect> effect, int ticks, int amplifier) {
    // Not ambient, with particles and an icon, so this is the effect the player sees with its
    // timer.
    return new MobEffectInstance(effect, ticks, amplifier, false, true, true);
  }

  /** A hidden effect that no cure removes. */
  static MobEffectInstance plain(Holder<MobEffect> effect, int ticks, int amplifier) {
    // No particles and no icon; emptying the cure set keeps curing items such as milk from ending
    // it before its timer does.
    MobEffectInstance instance = new MobEffectInstance(effect, ticks, amplifier, false, false, false);
    instance.getCures().clear();
    return instance;
  }

  // ----------------------------------------------------------------------
  // The tick
  // ----------------------------------------------------------------------

  /** Once a second, for players that carry consumption state. */
  @SubscribeEvent
  static void onPlayerTick(PlayerTickEvent.Post event) {
    // tickCount modulo INTERVAL runs each player once a second on its own phase; fake players never
    // get updates.
    if (!(event.getEntity() instanceof ServerPlayer player)
        || player instanceof FakePlayer || player.tickCount % INTERVAL != 0
        || !player.hasData(ModConsume.STATE.get())) {
      // Checking hasData first keeps the state from being attached to every
      // player.
      return;
    }
    update(player, player.level().getGameTime());
  }

  public static void update(ServerPlayer player, long now) {
    ConsumeState e = state(player);
    // Stage 0 removes the withdrawal effect and the hidden ones if a stage was active, and flags 0
    // clears the client's looks.
    if (!enabled()) {
      // Consumption switched off: clear withdrawal effects and looks.
      withdrawalEffects(player, e, 0);
      sync(player, e, 0);
      return;
    }
    long day = CalendarBridge.dayTicks();

    // Decay runs before the stage is worked out, so withdrawal sees this second's addiction.
    decay(e, now, day);
    if (!e.comedownWare.isEmpty() && now >= e.comedownAt) {
      Ware ware = Ware.byKey(e.comedownWare);
      // The key is cleared before the effects are applied, so a comedown fires once; a key with no
      // matching ware is simply dropped.
      e.comedownWare = "";
      if (ware != null && ware.comedownSeconds() > 0) {
        int ticks = ware.comedownSeconds() * 20;
        player.addEffect(own(ModConsume.COMEDOWN, ticks, 0));
        for (Ware.Part part : ware.comedownParts()) {
          player.addEffect(plain(part.effect(), ticks, part.amplifier()));
        }
        if (ware == Ware.CRYSTAL) {
          // A crystal comedown also blocks sleep for its full length.
          e.noSleepUntil = Math.max(e.noSleepUntil, now + ticks);
        }
      }
    }

    int stage = stage(e, now, day);
    withdrawalEffects(player, e, stage);
    // Stage three hurts at the configured interval.
    if (stage >= 3) {
      int secondsBetween = ServerConfig.CONSUMPTION_DAMAGE_SECONDS.get();
      // Zero seconds turns the damage off; a nextHurt already in the past hurts at once, then
      // every secondsBetween seconds.
      if (secondsBetween > 0 && now >= e.nextHurt) {
        e.nextHurt = now + secondsBetween * 20L;
        hurt(player);
      }
    }

    sync(player, e, flags(e, now));
  }

  static void withdrawalEffects(ServerPlayer player, ConsumeState e, int stage) {
    // e.stage holds the stage from the previous update, so removals run only on a change.
    int was = e.stage;
    e.stage = stage;
    // On a stage change, drop the withdrawal effect and those of our hidden
    // effects the new stage no longer calls for.
    if (stage != was) {
      // The withdrawal effect is removed so the next keep applies the new stage's amplifier
      // instead of being refused by a higher one.
      if (player.hasEffect(ModConsume.WITHDRAWAL)) {
        player.removeEffect(ModConsume.WITHDRAWAL);
      }
      if (stage < 1) {
        removeOurs(player, MobEffects.HUNGER);
      }
      if (stage < 2) {
        removeOurs(player, MobEffects.WEAKNESS);
      }
      if (stage < 3) {
        removeOurs(player, MobEffects.CONFUSION);
      }
    }
    if (stage <= 0) {
      return;
    }
    // Effects last 100 ticks and keep renews them below 50; with updates every 20 ticks they run
    // 100, 80, 60, 40 and are renewed, so they never lapse while the stage holds.
    keep(player, own(ModConsume.WITHDRAWAL, WITHDRAWAL_TICKS, stage - 1));
    keep(player, plain(MobEffects.HUNGER, WITHDRAWAL_TICKS, 0));
    if (stage >= 2) {
      keep(player, plain(MobEffects.WEAKNESS, WITHDRAWAL_TICKS, 0));
    }
    if (stage >= 3) {
      keep(player, plain(MobEffects.CONFUSION, 200, 0));
    }
  }

  /** Only when it would actually raise or refresh the effect. */
  private static void keep(ServerPlayer player, MobEffectInstance want) {
    // Adds when the effect is absent, weaker, or equal but finite with under 50 ticks left; a
    // stronger or infinite effect from elsewhere is left alone.
    MobEffectInstance have = player.getEffect(want.getEffect());
    if (have == null || have.getAmplifier() < want.getAmplifier()
        || have.getAmplifier() == want.getAmplifier()
            && !have.isInfiniteDuration() && have.getDuration() < RENEW_BELOW) {
      player.addEffect(want);
    }
  }

  /** Removes the effect only if it looks like ours: level 0, hidden, finite and short. */
  private static void removeOurs(ServerPlayer player, Holder<MobEffect> effect) {
    // Only level 0, hidden and finite with at most 200 ticks left, the shape plain gives, so
    // visible or stronger effects of the same type survive a stage drop.
    MobEffectInstance have = player.getEffect(effect);
    if (have != null && have.getAmplifier() == 0
        && !have.isVisible() && !have.showIcon() && !have.isInfiniteDuration()
        && have.getDuration() <= 200) {
      player.removeEffect(effect);
    }
  }

  /** Damage type for withdrawal. */
  public static final ResourceKey<DamageType> WITHDRAWAL_DAMAGE = ResourceKey.create(
      Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("streettrade", "withdrawal"));

  /** Deals up to one heart, never leaving the player below half a heart. */
  static void hurt(ServerPlayer player) {
    float health = player.getHealth();
    // At or below half a heart nothing happens; creative and spectator players are never hurt.
    if (health <= 1.0F || player.isCreative() || player.isSpectator()) {
      return;
    }
    // Health 10 takes 2 (one heart); health 1.5 takes 0.5, which would leave exactly half a heart.
    float amount = Math.min(2.0F, health - 1.0F);
    player.hurt(withdrawalDamage(player), amount);
    // Armor or other changes to the damage can still bring health under 1, so it is raised back to
    // half a heart if the player lived.
    if (player.isAlive() && player.getHealth() < 1.0F) {
      player.setHealth(1.0F);
    }
  }

  /** The withdrawal damage type, falling back to starvation if it is not registered. */
  public static DamageSource withdrawalDamage(ServerPlayer player) {
    // The lookup runs on every call; without the registered damage type, starvation damage is
    // used.
    return player.level().registryAccess()
        .registryOrThrow(Registries.DAMAGE_TYPE)
        .getHolder(WITHDRAWAL_DAMAGE)
        .map(DamageSource::new)
        .orElseGet(() -> player.damageSources().starve());
  }

  /** Lowers the addiction of every group that has not been used for a day. */
  static void decay(ConsumeState e, long now, long day) {
    // The first call only sets the mark, with no decay.
    if (e.decayAt == 0L) {
      e.decayAt = now;
      return;
    }
    long last = e.decayAt;
    e.decayAt = now;
    // A clock that stood still or went backwards moves the mark without decaying anything.
    if (now <= last) {
      return;
    }
    double perDay = ServerConfig.CONSUMPTION_DECAY.get();
    for (Group group : Group.values()) {
      double have = e.addiction(group);
      // Decay counts from the later of the last run and one day after the group's last use.
      long from = Math.max(last, e.lastUse(group) + day);
      if (have <= 0 || now <= from) {
        continue;
      }
      long normal = now - from;
      // Under CALMEX, time counts double.
      long slowed = Math.max(0, Math.min(now, e.calmexUntil) - from);
      e.setAddiction(group, have - perDay * (normal + slowed) / day);
    }
  }

  /**
   * The worst withdrawal stage over all groups at or above the threshold.
   * CALMEX lowers it by one.
   */
  public static int stage(ConsumeState e, long now, long day) {
    int worst = 0;
    double threshold = ServerConfig.CONSUMPTION_WITHDRAWAL_THRESHOLD.get();
    // after and step are in ticks and at least 1, so a zero config cannot divide by zero.
    long after = Math.max(1L,
        Math.round(ServerConfig.CONSUMPTION_WITHDRAWAL_AFTER.get() * day));
    long step = Math.max(1L,
        Math.round(ServerConfig.CONSUMPTION_WITHDRAWAL_STAGE.get() * day));
    for (Group group : Group.values()) {
      if (e.addiction(group) < threshold) {
        continue;
      }
      long idle = now - e.lastUse(group);
      if (idle < after) {
        continue;
      }
      // Example: after 24000 and step 12000; idle 30000 is stage 1, idle 36000 stage 2, idle 60000
      // works out to 4 and is capped at 3.
      worst = Math.max(worst, (int) Math.min(3, 1 + (idle - after) / step));
    }
    // CALMEX lowers the worst stage once, after all groups are compared.
    if (worst > 0 && e.calmexUntil > now) {
      worst--;
    }
    return worst;
  }

  // ----------------------------------------------------------------------
  // The look: what is true right now, and carrying it to the client
  // ----------------------------------------------------------------------

  public static int flags(ConsumeState e, long now) {
    // Bits 1 to 0x10 come from the look timers, set only while the timer is strictly after now;
    // 0x20 to 0x80 come from the highest addiction.
    int f = 0;
    if (e.redEyesUntil > now) {
      f |= Looks.RED_EYES;
    }
    if (e.pupilsUntil > now) {
      f |= Looks.PUPILS;
    }
    if (e.noseUntil > now) {
      f |= Looks.NOSE;
    }
    if (e.sweatUntil > now) {
      f |= Looks.SWEAT;
    }
    if (e.tripUntil > now) {
      f |= Looks.TRIP;
    }

    // The lasting looks follow the highest addiction: eye rings, pale, decayed face.
    double worst = e.highest();
    if (worst >= ServerConfig.CONSUMPTION_EYE_RINGS_FROM.get()) {
      f |= Looks.EYE_RINGS;
    }
    if (worst >= ServerConfig.CONSUMPTION_PALE_FROM.get()) {
      f |= Looks.PALE;
    }
    if (worst >= ServerConfig.CONSUMPTION_DECAY_FACE_FROM.get()) {
      f |= Looks.DECAY;
    }
    return f;
  }

  /** Sends the flags only when they have changed. */
  static void sync(ServerPlayer player, ConsumeState e, int flags) {
    // sentFlags is updated even when nothing can be sent, so a later call with the same flags
    // sends nothing.
    if (flags == e.sentFlags) {
      return;
    }
    e.sentFlags = flags;
    if (player instanceof FakePlayer || player.connection == null) {
      return;
    }
    // The payload goes to the player and to everyone tracking them, all keyed by the entity id.
    PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
        new ConsumeLookPayload(player.getId(), flags));
  }

  public static int sentFlags(Player player) {
    return state(player).sentFlags;
  }

  /**
   * A missing advancement or server means no award; the award runs on every dose, not only the
   * first.
   */
  static void award(ServerPlayer player) {
    if (player.server == null || player instanceof FakePlayer) {
      return;
    }
    AdvancementHolder adv = player.server.getAdvancements().get(FIRST_HIT);
    if (adv != null) {
      player.getAdvancements().award(adv, "consume");
    }
  }

  /** A watcher that starts tracking a player receives that player's look. */
  @SubscribeEvent
  static void onStartTracking(PlayerEvent.StartTracking event) {
    // Runs when the watcher starts tracking target, so someone coming into range sees looks
    // already in place.
    if (event.getTarget() instanceof ServerPlayer target
        && event.getEntity() instanceof ServerPlayer watcher
        && !(watcher instanceof FakePlayer)) {
      PacketDistributor.sendToPlayer(watcher, lookFor(target));
    }
  }

  /**
   * Always a packet, even with no flags, so whatever the watcher had before
   * is overwritten.
   */
  public static ConsumeLookPayload lookFor(ServerPlayer target) {
    // hasData avoids attaching state to the target; Math.max turns the -1 set by resend into 0
    // instead of sending it.
    int flags = target.hasData(ModConsume.STATE.get())
        ? Math.max(0, state(target).sentFlags)
        : 0;
    return new ConsumeLookPayload(target.getId(), flags);
  }

  /**
   * Login, respawn and dimension change all go through resend, so the client's look is rebuilt
   * after each.
   */
  @SubscribeEvent
  static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
    resend(event.getEntity());
  }

  @SubscribeEvent
  static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
    resend(event.getEntity());
  }

  @SubscribeEvent
  static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
    resend(event.getEntity());
  }

  private static void resend(Player player) {
    if (!(player instanceof ServerPlayer server) || player instanceof FakePlayer
        || !player.hasData(ModConsume.STATE.get())) {
      return;
    }
    // -1 never matches real flags, so the update always sends.
    state(server).sentFlags = -1;
    // update recomputes the flags and, with sentFlags at -1, always sends them.
    update(server, server.level().getGameTime());
  }

  /** No sleep during a crystal comedown or at withdrawal stage three. */
  @SubscribeEvent
  static void onSleep(CanPlayerSleepEvent event) {
    ServerPlayer player = event.getEntity();
    // A bed another check has already refused keeps that problem and message.
    if (event.getProblem() != null) {
      return;
    }
    if (!maySleep(player, player.level().getGameTime())) {
      // OTHER_PROBLEM refuses the bed; the message goes to the action bar, not the chat.
      event.setProblem(Player.BedSleepingProblem.OTHER_PROBLEM);
      player.displayClientMessage(
          Component.translatable("message.streettrade.consume.no_sleep"), true);
    }
  }

  public static boolean maySleep(ServerPlayer player, long now) {
    if (!enabled() || !player.hasData(ModConsume.STATE.get())) {
      return true;
    }
    ConsumeState e = state(player);
    // Sleep becomes allowed again at the tick noSleepUntil names; the stage is worked out fresh
    // for now.
    return e.noSleepUntil <= now && stage(e, now, CalendarBridge.dayTicks()) < 3;
  }
}
