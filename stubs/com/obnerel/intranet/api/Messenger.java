// Stand-in for the intranet mod's Messenger, written from the mod's calls; see README.md (stubs/).
package com.obnerel.intranet.api;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A chat service shown in an app's messenger section: a contact list, the chat with one contact,
 * and the buttons under its messages. Registered with {@link IntranetApi#registerMessenger}.
 */
public interface Messenger {

    /** The contacts to list, in order. */
    List<Contact> contacts(MessengerRequest request);

    /** The chat with the contact {@code request.contact()}, oldest message first. */
    List<Message> messages(MessengerRequest request);

    /** A press of a message's button: {@code action} with the button's params in {@code request.params()}. */
    ActionResult action(MessengerRequest request, String action);

    /**
     * A contact in the list.
     *
     * @param id the contact's id (the chat opens with it)
     * @param name the name shown
     * @param status a line under the name
     * @param avatar the picture
     * @param unread messages not read yet
     */
    record Contact(String id, PageText name, PageText status, Avatar avatar, int unread) {
    }

    /**
     * One chat message.
     *
     * @param outgoing written by the player (drawn on the right)
     * @param text the message
     * @param buttons buttons under it
     */
    record Message(boolean outgoing, PageText text, List<Button> buttons) {

        public Message {
            buttons = buttons == null ? List.of() : List.copyOf(buttons);
        }
    }

    /**
     * A button under a message.
     *
     * @param text its label
     * @param action the action it posts
     * @param params the parameters posted with it
     */
    record Button(PageText text, String action, Map<String, String> params) {

        public Button {
            params = params == null ? Map.of() : Map.copyOf(params);
        }
    }

    /** A contact's picture: a texture region, or an item when there is none (or it is missing). */
    record Avatar(@Nullable Page.Picture picture, ItemStack item) {

        public Avatar {
            Objects.requireNonNull(item, "item");
        }

        /** A picture with an item to draw when the texture is missing. */
        public static Avatar picture(Page.Picture picture, ItemStack fallback) {
            return new Avatar(Objects.requireNonNull(picture, "picture"), fallback);
        }

        /** Only an item. */
        public static Avatar item(ItemStack item) {
            return new Avatar(null, item);
        }
    }
}
