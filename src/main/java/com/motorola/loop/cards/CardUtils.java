package com.motorola.loop.cards;

import com.motorola.loop.plugininterface.R;

import java.util.List;
import java.util.Random;

/**
 * Utility class for Cards
 *
 */
public class CardUtils {

    private static final String TAG = CardUtils.class.getSimpleName();

    /**
     * Returns a value from floor inclusive to ceiling exclusive, so (0, 5) gives 0 to 4. ceiling
     * must be greater than floor, or Random.nextInt throws IllegalArgumentException.
     */
    public static int getRandomInt(int floor, int ceiling) {
        Random r = new Random();
        return r.nextInt(ceiling - floor) + floor;
    }

    public static int getRandomCardAnimation() {
        int slideInRes;

        // The range passed to getRandomInt must match the number of cases below
        switch(getRandomInt(0, 5)) {
            case 0:
                slideInRes = R.anim.card_slide_in_0;
                break;
            case 1:
                slideInRes = R.anim.card_slide_in_1;
                break;
            case 2:
                slideInRes = R.anim.card_slide_in_2;
                break;
            case 3:
                slideInRes = R.anim.card_slide_in_3;
                break;
            case 4:
                slideInRes = R.anim.card_slide_in_4;
                break;
            default:
                // Not reached while the range stays (0, 5).
                slideInRes = R.anim.card_slide_in_0;
                break;
        }

        return slideInRes;
    }

    /**
     * A null list is ignored. If several cards share the id, the last one found is picked, and
     * only one card is removed per call.
     */
    public static void removeCard(List<BaseDeviceDetailCard> cardList, int cardId) {
        BaseDeviceDetailCard cardToBeRemoved = null;
        if (cardList != null) {
            for (BaseDeviceDetailCard card: cardList) {
                // Iterate over the list of cards until finding the one to remove
                if (cardId == card.getId()) {
                    cardToBeRemoved = card;
                }
            }
            // If there isn't a card, the change won't occur
            if(cardToBeRemoved != null) {
                cardList.remove(cardToBeRemoved);
            }
        }
    }
}
