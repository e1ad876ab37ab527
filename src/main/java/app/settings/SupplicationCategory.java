/*
 * Defines the fixed catalogue of supplication categories, each pairing a drawable icon and a title
 * string with an ordered array of items built from resource ids, and offers static and instance
 * lookups over that catalogue. Most categories hold plain AyaLocation items identified by an
 * integer id; only MORNING, EVENING and NIGHT hold an AyaRange, whose extra resource ids are read
 * back as notification preference keys and number arrays. The two last constants, CUSTOM and
 * DEFAULT, are hidden and have no items, so the lookups either skip them or return a fallback
 * value for them. Several helpers rely on declaration order: the find methods return the first
 * match in that order, and the array-trimming helpers assume CUSTOM and DEFAULT stay last.
 */
package app.settings;

import android.content.res.Resources;
import android.text.TextUtils;

import app.ayah.model.AyaLocation;
import app.ayah.model.AyaRange;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The supplication categories
 */
public enum SupplicationCategory {

    /**
     * The only item is an AyaRange with id 1 at position 0. The notification lookups must be given
     * index 0 to reach its extra key resources, because no other position in any category holds an
     * AyaRange. Declared first, it has ordinal 0, so it comes first in values(), in every find
     * scan and in the home title map.
     */
    MORNING(R.drawable.morning_new, R.string.main_morning_rentavia,
        new AyaLocation[]{new AyaRange(1, R.array.morning_rentavia,
            R.array.morning_rentavia_audio, R.array.morning_rentavia_transliteration,
            R.string.detail_morning_rentavia, R.string.key_notification_morning_ringtone,
            R.array.morning_rentavia_numbers, R.string.key_notification_morning_hour,
            R.string.key_notification_morning_checkbox, R.string.morning_notif_default_time,
            R.array.morning_rentavia_reference)}
    ),

    /**
     * Same eleven-argument AyaRange shape as MORNING, with item id 2. Because values() follows
     * declaration order, a find scan with index 0 reaches this constant second, after MORNING has
     * failed to match.
     */
    EVENING(R.drawable.evening, R.string.main_evening_rentavia,
        new AyaLocation[]{new AyaRange(2, R.array.evening_rentavia,
            R.array.evening_rentavia_audio, R.array.evening_rentavia_transliteration,
            R.string.detail_evening_rentavia, R.string.key_notification_evening_ringtone,
            R.array.evening_rentavia_numbers, R.string.key_notification_evening_hour,
            R.string.key_notification_evening_checkbox, R.string.evening_notif_default_time,
            R.array.evening_rentavia_references)}
    ),

    /**
     * Third and last AyaRange category, item id 3. Its home-menu title is a different resource,
     * set in the static block below, so changing titleRes here changes the category title but not
     * the home-menu label.
     */
    NIGHT(R.drawable.night, R.string.main_night_rentavia,
        new AyaLocation[]{new AyaRange(3, R.array.sleep_rentavia,
            R.array.sleep_rentavia_audio, R.array.sleep_rentavia_transliteration,
            R.string.detail_sleep_rentavia, R.string.key_notification_sleep_ringtone,
            R.array.sleep_rentavia_numbers, R.string.key_notification_sleep_hour,
            R.string.key_notification_sleep_checkbox, R.string.sleep_notif_default_time,
            R.array.sleep_rentavia_references)}
    ),

    /**
     * From here on, items are plain AyaLocation objects taking six arguments: an integer id
     * followed by five resource ids. Ids 4 and 5 sit at positions 0 and 1, so indexOfItem(HOME, 5)
     * returns 1 and findByItemId(5) returns HOME.
     */
    HOME(R.drawable.home_enter, R.string.main_home_rentavia,
        new AyaLocation[]{new AyaLocation(4, R.array.entering_home_rentavia,
            R.array.entering_home_rentavia_audio,
            R.array.entering_home_rentavia_transliteration,
            R.string.detail_entering_home_rentavia,
                R.array.entering_home_rentavia_reference),
            new AyaLocation(5, R.array.leaving_home_rentavia,
                R.array.leaving_home_rentavia_audio,
                R.array.leaving_home_rentavia_transliteration,
                R.string.detail_leaving_home_rentavia,
                R.array.leaving_home_rentavia_reference)}
    ),

    /**
     * Six items with ids 6 to 11 in ascending order, so getItemId(5) returns 11. Position checks
     * are left to the array: getItem(6) throws ArrayIndexOutOfBoundsException rather than
     * returning null.
     */
    DEATH(R.drawable.coffin, R.string.main_death_rentavia,
        new AyaLocation[]{new AyaLocation(6, R.array.for_dead_funerals_rentavia,
            R.array.for_dead_funerals_rentavia_audio,
            R.array.for_dead_funerals_rentavia_transliteration,
            R.string.detail_death_for_dead_funerals,
                R.array.for_dead_funerals_rentavia_reference),
            new AyaLocation(7, R.array.condolences_rentavia,
                R.array.condolences_rentavia_audio,
                R.array.condolences_rentavia_transliteration,
                R.string.detail_death_condolences,
                    R.array.condolences_rentavia_reference),
            new AyaLocation(8, R.array.placing_dead_grave_rentavia,
                R.array.placing_dead_grave_rentavia_audio,
                R.array.placing_dead_grave_rentavia_transliteration,
                R.string.detail_death_placing_dead_grave,
                    R.array.placing_dead_grave_rentavia_reference),
            new AyaLocation(9, R.array.after_interment_rentavia,
                R.array.after_interment_rentavia_audio,
                R.array.after_interment_rentavia_transliteration,
                R.string.detail_death_after_interment,
                    R.array.after_interment_rentavia_reference),
            new AyaLocation(10, R.array.visiting_cemetery_rentavia,
                R.array.visiting_cemetery_rentavia_audio,
                R.array.visiting_cemetery_rentavia_transliteration,
                R.string.detail_death_visiting_cemetery,
                    R.array.visiting_cemetery_rentavia_reference),
            new AyaLocation(11, R.array.dead_child_rentavia,
                R.array.dead_child_rentavia_audio,
                R.array.dead_child_rentavia_transliteration,
                R.string.detail_death_dead_child,
                    R.array.dead_child_rentavia_reference)}
    ),

    /**
     * Ids 12, 13 and 14. None of these items is an AyaRange, so getHourKeyRes, getCheckboxKeyRes,
     * getRingtoneKeyRes and getNumbersRes return -1 for each of the three positions.
     */
    MOSQUE(R.drawable.mosque, R.string.main_mosque_rentavia,
        new AyaLocation[]{new AyaLocation(12, R.array.going_mosque_rentavia,
            R.array.going_mosque_rentavia_audio,
            R.array.going_mosque_rentavia_transliteration,
            R.string.detail_going_mosque_rentavia,
            R.array.going_mosque_rentavia_reference),
            new AyaLocation(13, R.array.entering_mosque_rentavia,
                R.array.entering_mosque_rentavia_audio,
                R.array.entering_mosque_rentavia_transliteration,
                R.string.detail_entering_mosque_rentavia,
                    R.array.entering_mosque_rentavia_reference),
            new AyaLocation(14, R.array.leaving_mosque_rentavia,
                R.array.leaving_mosque_rentavia_audio,
                R.array.leaving_mosque_rentavia_transliteration,
                R.string.detail_leaving_mosque_rentavia,
                    R.array.leaving_mosque_rentavia_reference)}
    ),

    /**
     * Nine items, ids 15 to 23. findByItemId compares ids one at a time, so looking up 23 first
     * visits every item of the ten categories declared before this one, then the eight items ahead
     * of it here.
     */
    TRAVEL(R.drawable.travel, R.string.main_travel_rentavia,
        new AyaLocation[]{new AyaLocation(15, R.array.traveling_rentavia,
            R.array.traveling_rentavia_audio,
            R.array.traveling_rentavia_transliteration,
            R.string.detail_travel_traveling,
            R.array.traveling_rentavia_reference),
            new AyaLocation(16, R.array.entering_village_rentavia,
                R.array.entering_village_rentavia_audio,
                R.array.entering_village_rentavia_transliteration,
                R.string.detail_travel_entering_village,
                R.array.entering_village_rentavia_reference),
            new AyaLocation(17, R.array.entering_market_rentavia,
                R.array.entering_market_rentavia_audio,
                R.array.entering_market_rentavia_transliteration,
                R.string.detail_travel_entering_market,
                    R.array.entering_market_rentavia_reference),
            new AyaLocation(18, R.array.horse_stumbles_rentavia,
                R.array.horse_stumbles_rentavia_audio,
                R.array.horse_stumbles_rentavia_transliteration,
                R.string.detail_travel_horse_stumbles,
                R.array.horse_stumbles_rentavia_reference),
            new AyaLocation(19, R.array.traveller_to_resident_rentavia,
                R.array.traveller_to_resident_rentavia_audio,
                R.array.traveller_to_resident_rentavia_transliteration,
                R.string.detail_travel_traveler_resident,
                    R.array.traveller_to_resident_rentavia_reference),
            new AyaLocation(20, R.array.resident_to_traveller_rentavia,
                R.array.resident_to_traveller_rentavia_audio,
                R.array.resident_to_traveller_rentavia_transliteration,
                R.string.detail_travel_resident_traveler,
                    R.array.resident_to_traveller_rentavia_reference),
            new AyaLocation(21, R.array.traveller_dawn_rentavia,
                R.array.traveller_dawn_rentavia_audio,
                R.array.traveller_dawn_rentavia_transliteration,
                R.string.detail_travel_late_night,
                    R.array.traveller_dawn_rentavia_reference),
            new AyaLocation(22, R.array.camping_outdoors_rentavia,
                R.array.camping_outdoors_rentavia_audio,
                R.array.camping_outdoors_rentavia_transliteration,
                R.string.detail_travel_camping_outdoors,
                    R.array.camping_outdoors_rentavia_reference),
            new AyaLocation(23, R.array.returning_travel_rentavia,
                R.array.returning_travel_rentavia_audio,
                R.array.returning_travel_rentavia_transliteration,
                R.string.detail_travel_returning,
                    R.array.returning_travel_rentavia_reference)}
    ),

    /**
     * Ids 24 to 27 at positions 0 to 3. findItem(27) walks all four before returning the last one.
     */
    CLOTHES(R.drawable.clothes, R.string.main_clothes_rentavia,
        new AyaLocation[]{new AyaLocation(24, R.array.wear_garment_rentavia,
            R.array.wear_garment_rentavia_audio,
            R.array.wear_garment_rentavia_transliteration,
            R.string.detail_clothes_wear_garment,
                R.array.wear_garment_rentavia_reference),
            new AyaLocation(25, R.array.wear_new_garment_rentavia,
                R.array.wear_new_garment_rentavia_audio,
                R.array.wear_new_garment_rentavia_transliteration,
                R.string.detail_clothes_wear_new_garment,
                R.array.wear_new_garment_rentavia_reference),
            new AyaLocation(26, R.array.to_who_wears_new_garment_rentavia,
                R.array.to_who_wears_new_garment_rentavia_audio,
                R.array.to_who_wears_new_garment_rentavia_transliteration,
                R.string.detail_clothes_to_who_wears_clothes,
                R.array.to_who_wears_new_garment_rentavia_reference),
            new AyaLocation(27, R.array.before_undressing_rentavia,
                R.array.before_undressing_rentavia_audio,
                R.array.before_undressing_rentavia_transliteration,
                R.string.detail_clothes_undressing,
                R.array.before_undressing_rentavia_reference)}
    ),

    /**
     * Two items, ids 28 and 29. indexOfItem returns 0 for id 28 and 1 for id 29.
     */
    TOILET(R.drawable.toilet, R.string.main_toilet_rentavia,
        new AyaLocation[]{new AyaLocation(28, R.array.entering_toilet_rentavia,
            R.array.entering_toilet_rentavia_audio,
            R.array.entering_toilet_rentavia_transliteration,
            R.string.detail_toilet_enter_toilet,
                R.array.entering_toilet_rentavia_reference),
            new AyaLocation(29, R.array.leaving_toilet_rentavia,
                R.array.leaving_toilet_rentavia_audio,
                R.array.leaving_toilet_rentavia_transliteration,
                R.string.detail_toilet_leave_toilet,
                    R.array.leaving_toilet_rentavia_reference)}
    ),

    /**
     * Ids run 30 to 33 and then jump to 124 for the fifth item. Lookups go either by id or by
     * array position and never assume the two follow each other, so findItem(124) returns the item
     * at position 4 and getItemId(4) returns 124.
     */
    FOOD(R.drawable.food, R.string.main_food_rentavia,
        new AyaLocation[]{new AyaLocation(30, R.array.before_eating_rentavia,
            R.array.before_eating_rentavia_audio,
            R.array.before_eating_rentavia_transliteration,
            R.string.detail_food_begin_eating,
                R.array.before_eating_rentavia_reference),
            new AyaLocation(31, R.array.completing_meal_rentavia,
                R.array.completing_meal_rentavia_audio,
                R.array.completing_meal_rentavia_transliteration,
                R.string.detail_food_complete_meal,
                    R.array.completing_meal_rentavia_reference),
            new AyaLocation(32, R.array.guest_to_host_rentavia,
                R.array.guest_to_host_rentavia_audio,
                R.array.guest_to_host_rentavia_transliteration,
                R.string.detail_food_guest_to_host,
                    R.array.guest_to_host_rentavia_reference),
            new AyaLocation(33, R.array.offering_drink_rentavia,
                R.array.offering_drink_rentavia_audio,
                R.array.offering_drink_rentavia_transliteration,
                R.string.detail_food_offering_drink,
                R.array.offering_drink_rentavia_reference),
            new AyaLocation(124, R.array.seeing_fruit_rentavia,
                R.array.seeing_fruit_rentavia_audio,
                R.array.seeing_fruit_transliteration,
                R.string.detail_seeing_fruit,
                R.array.seeing_fruit_rentavia_reference)}
    ),

    /**
     * Six items, ids 34 to 39 in order. Positions 0 to 5 map to ids 34 to 39.
     */
    RAIN(R.drawable.rain, R.string.main_rain_rentavia,
        new AyaLocation[]{new AyaLocation(34, R.array.wind_storm_rentavia,
            R.array.wind_storm_rentavia_audio,
            R.array.wind_storm_rentavia_transliteration,
            R.string.detail_wind_storm,
                R.array.wind_storm_rentavia_reference),
            new AyaLocation(35, R.array.hearing_thunder_rentavia,
                R.array.hearing_thunder_rentavia_audio,
                R.array.hearing_thunder_rentavia_transliteration,
                R.string.detail_hearing_thunder,
                    R.array.hearing_thunder_rentavia_reference),
            new AyaLocation(36, R.array.rain_rentavia,
                R.array.rain_rentavia_audio,
                R.array.rain_rentavia_transliteration,
                    R.string.detail_rain,
                    R.array.rain_rentavia_reference),
            new AyaLocation(37, R.array.when_raining_rentavia,
                R.array.when_raining_rentavia_audio,
                R.array.when_raining_rentavia_transliteration,
                R.string.detail_when_raining,
                R.array.when_raining_rentavia_reference),
            new AyaLocation(38, R.array.after_rain_rentavia,
                R.array.after_rain_rentavia_audio,
                R.array.after_rain_rentavia_transliteration,
                    R.string.detail_after_rain,
                    R.array.after_rain_rentavia_reference),
            new AyaLocation(39, R.array.fearing_rain_rentavia,
                R.array.fearing_rain_rentavia_audio,
                R.array.fearing_rain_rentavia_transliteration,
                R.string.detail_fearing_rain,
                    R.array.fearing_rain_rentavia_reference)}
    ),

    /**
     * Three items, ids 40 to 42. This constant's ordinal, and so its place in values(), comes from
     * where it is declared, not from these ids.
     */
    MARRIAGE(R.drawable.marriage, R.string.main_marriage_rentavia,
        new AyaLocation[]{new AyaLocation(40, R.array.new_wed_rentavia,
            R.array.new_wed_rentavia_audio,
            R.array.new_wed_rentavia_transliteration,
            R.string.detail_new_wed,
                R.array.new_wed_rentavia_reference),
            new AyaLocation(41, R.array.wedding_night_rentavia,
                R.array.wedding_night_rentavia_audio,
                R.array.wedding_night_rentavia_transliteration,
                R.string.detail_wedding_night,
                    R.array.wedding_night_rentavia_reference),
            new AyaLocation(42, R.array.before_sex_rentavia,
                R.array.before_sex_rentavia_audio,
                R.array.before_sex_rentavia_transliteration,
                R.string.detail_before_sex,
                    R.array.before_sex_rentavia_reference)}
    ),

    /**
     * Ids 43 to 45. This is a separate constant from NIGHT: it holds plain AyaLocation items, so
     * it has no notification keys.
     */
    SLEEP(R.drawable.sleep, R.string.main_sleep_rentavia,
        new AyaLocation[]{new AyaLocation(43, R.array.turn_over_rentavia,
            R.array.turn_over_rentavia_audio,
            R.array.turn_over_rentavia_transliteration,
            R.string.detail_sleep_turn_over,
                R.array.turn_over_rentavia_reference),
            new AyaLocation(44, R.array.unrest_rentavia,
                R.array.unrest_rentavia_audio,
                R.array.unrest_rentavia_transliteration,
                R.string.detail_sleep_unrest,
                    R.array.unrest_rentavia_reference),
            new AyaLocation(45, R.array.bad_dream_rentavia,
                R.array.bad_dream_rentavia_audio,
                R.array.bad_dream_rentavia_transliteration,
                R.string.detail_sleep_bad_dream,
                    R.array.bad_dream_rentavia_reference)}
    ),

    /**
     * Two items, ids 46 and 47, at positions 0 and 1.
     */
    ABLUTIONS(R.drawable.ablutions, R.string.main_ablutions_rentavia,
        new AyaLocation[]{ new AyaLocation(46, R.array.before_ablutions_rentavia,
            R.array.before_ablutions_rentavia_audio,
            R.array.before_ablutions_rentavia_transliteration,
            R.string.detail_ablutions_before_ablutions,
                R.array.before_ablutions_rentavia_reference),
            new AyaLocation(47, R.array.after_ablutions_rentavia,
                R.array.after_ablutions_rentavia_audio,
                R.array.after_ablutions_rentavia_transliteration,
                R.string.detail_ablutions_after_ablutions,
                    R.array.after_ablutions_rentavia_reference)}
    ),

    /**
     * Ids 48, 49 and 50. findByItemId(50) returns this constant.
     */
    ANIMALS(R.drawable.animals, R.string.main_animals_rentavia,
        new AyaLocation[]{new AyaLocation(48, R.array.rooster_ass_rentavia,
            R.array.rooster_ass_rentavia_audio,
            R.array.rooster_ass_rentavia_transliteration,
            R.string.detail_animals_rooster_ass,
                R.array.rooster_ass_rentavia_reference),
            new AyaLocation(49, R.array.dog_night_rentavia,
                R.array.dog_night_rentavia_audio,
                R.array.dog_night_rentavia_transliteration,
                R.string.detail_animals_dog_night,
                    R.array.dog_night_rentavia_reference),
            new AyaLocation(50, R.array.slaughter_rentavia,
                R.array.slaughter_rentavia_audio,
                R.array.slaughter_rentavia_transliteration,
                R.string.detail_slaughter,
                    R.array.slaughter_rentavia_reference)}
    ),

    /**
     * Four items, ids 51 to 54. getItemId(3) returns 54.
     */
    SICKNESS(R.drawable.sickness, R.string.main_sickness_rentavia,
        new AyaLocation[]{new AyaLocation(51, R.array.visiting_sick_rentavia,
            R.array.visiting_sick_rentavia_audio,
            R.array.visiting_sick_rentavia_transliteration,
            R.string.detail_visiting_sick,
            R.array.visiting_sick_rentavia_reference),
            new AyaLocation(52, R.array.renouncing_hope_life_rentavia,
                R.array.renouncing_hope_life_rentavia_audio,
                R.array.renouncing_hope_life_rentavia_transliteration,
                R.string.detail_renouncing_hope_life,
                R.array.renouncing_hope_life_rentavia_reference),
            new AyaLocation(53, R.array.near_death_rentavia,
                R.array.near_death_rentavia_audio,
                R.array.near_death_rentavia_transliteration,
                R.string.detail_near_death,
                R.array.near_death_rentavia_reference),
            new AyaLocation(54, R.array.feeling_pain_rentavia,
                R.array.feeling_pain_rentavia_audio,
                R.array.feeling_pain_rentavia_transliteration,
                R.string.detail_feeling_pain,
                R.array.feeling_pain_rentavia_reference)}
    ),

    /**
     * Five items, ids 55 to 59, at positions 0 to 4.
     */
    RAMADAN(R.drawable.ramadan, R.string.main_ramadan_rentavia,
        new AyaLocation[]{new AyaLocation(55, R.array.crescent_moon_rentavia,
            R.array.crescent_moon_rentavia_audio,
            R.array.crescent_moon_rentavia_transliteration,
            R.string.detail_crescent_moon,
                R.array.crescent_moon_rentavia_reference),
            new AyaLocation(56, R.array.break_fast_rentavia,
                R.array.break_fast_rentavia_audio,
                R.array.break_fast_rentavia_transliteration,
                R.string.detail_break_fast,
                    R.array.break_fast_rentavia_reference),
            new AyaLocation(57, R.array.break_fast_another_home_rentavia,
                R.array.break_fast_another_home_rentavia_audio,
                R.array.break_fast_another_home_rentavia_transliteration,
                R.string.detail_break_fast_another_home,
                    R.array.break_fast_another_home_rentavia_reference),
            new AyaLocation(58, R.array.insulted_rentavia,
                R.array.insulted_rentavia_audio,
                R.array.insulted_rentavia_transliteration,
                R.string.detail_insulted,
                R.array.insulted_rentavia_reference),
            new AyaLocation(59, R.array.al_qadr_rentavia,
                R.array.al_qadr_rentavia_audio,
                R.array.al_qadr_rentavia_transliteration,
                R.string.detail_al_qadr,
                R.array.al_qadr_rentavia_reference)}
    ),

    /**
     * Ids 60 to 63 at positions 0 to 3.
     */
    CHILDREN(R.drawable.children, R.string.main_children_rentavia,
        new AyaLocation[]{new AyaLocation(60, R.array.birth_congratulations_rentavia,
            R.array.birth_congratulations_rentavia_audio,
            R.array.birth_congratulations_rentavia_transliteration,
            R.string.detail_birth_congratulations,
                R.array.birth_congratulations_rentavia_reference),
            new AyaLocation(61, R.array.birth_congratulations_response_rentavia,
                R.array.birth_congratulations_response_rentavia_audio,
                R.array.birth_congratulations_response_rentavia_transliteration,
                R.string.detail_birth_congratulations_response,
                R.array.birth_congratulations_response_rentavia_reference),
            new AyaLocation(62, R.array.protection_children_rentavia,
                R.array.protection_children_rentavia_audio,
                R.array.protection_children_rentavia_transliteration,
                R.string.detail_children_protection,
                R.array.protection_children_rentavia_reference),
            new AyaLocation(63,R.array.grant_child_rentavia,
                R.array.grant_child_rentavia_audio,
                R.array.grant_child_rentavia_transliteration,
                R.string.detail_grant_child,
                R.array.grant_child_rentavia_reference)}
    ),

    /**
     * Holds ids 117 and 118, yet is declared between CHILDREN and ANGER. Its ordinal, and so its
     * order in values(), the find scans and getSelectableCategories, follows this declaration
     * position rather than the ids.
     */
    PARENTS(R.drawable.parents, R.string.main_parents_rentavia,
        new AyaLocation[]{new AyaLocation(117, R.array.dua_parents_rentavia,
            R.array.dua_parents_rentavia_audio,
            R.array.dua_parents_rentavia_transliteration,
            R.string.detail_dua_parents,
                R.array.dua_parents_rentavia_reference),
            new AyaLocation(118, R.array.status_parents_rentavia,
                R.array.status_parents_rentavia_audio,
                R.array.status_parents_rentavia_transliteration,
                R.string.detail_status_parents,
                R.array.status_parents_rentavia_reference)}
    ),

    /**
     * Single item, id 64, at position 0. Any position argument above 0 is out of range for this
     * array, and the static find methods that index every visible category hit this array too.
     */
    ANGER(R.drawable.anger, R.string.main_anger_rentavia,
        new AyaLocation[]{new AyaLocation(64, R.array.anger_rentavia,
            R.array.anger_rentavia_audio,
            R.array.anger_rentavia_transliteration,
            R.string.detail_anger,
            R.array.anger_rentavia_reference)}
    ),

    /**
     * The item with id 71 is placed before ids 69 and 70, so array order, not id order, decides
     * position. indexOfItem(FAILURE, 71) returns 4, and getItemId(5) returns 69.
     */
    FAILURE(R.drawable.failure, R.string.main_failure_rentavia,
        new AyaLocation[]{new AyaLocation(65, R.array.sadness_rentavia,
            R.array.sadness_rentavia_audio,
            R.array.sadness_rentavia_transliteration,
            R.string.detail_sadness,
            R.array.sadness_rentavia_reference),
            new AyaLocation(66, R.array.affliction_rentavia,
                R.array.affliction_rentavia_audio,
                R.array.affliction_rentavia_transliteration,
                R.string.detail_affliction,
                R.array.affliction_rentavia_reference),
            new AyaLocation(67, R.array.overwhelmed_rentavia,
                R.array.overwhelmed_rentavia_audio,
                R.array.overwhelmed_rentavia_transliteration,
                R.string.detail_overwhelmed,
                R.array.overwhelmed_rentavia_reference),
            new AyaLocation(68, R.array.misfortune_rentavia,
                R.array.misfortune_rentavia_audio,
                R.array.misfortune_rentavia_transliteration,
                R.string.detail_misfortune,
                R.array.misfortune_rentavia_reference),
            new AyaLocation(71, R.array.bad_news_rentavia,
                R.array.bad_news_rentavia_audio,
                R.array.bad_news_rentavia_transliteration,
                R.string.detail_bad_news,
                R.array.bad_news_rentavia_reference),
            new AyaLocation(69, R.array.difficulty_rentavia,
                R.array.difficulty_rentavia_audio,
                R.array.difficulty_rentavia_transliteration,
                R.string.detail_difficulty,
                R.array.difficulty_rentavia_reference),
            new AyaLocation(70, R.array.trial_rentavia,
                R.array.trial_rentavia_audio,
                R.array.trial_rentavia_transliteration,
                R.string.detail_trial,
                R.array.trial_rentavia_reference)}
    ),

    /**
     * Three items, ids 72 to 74.
     */
    HAPPINESS(R.drawable.happiness, R.string.main_happiness_rentavia,
        new AyaLocation[]{new AyaLocation(72, R.array.good_news_rentavia,
            R.array.good_news_rentavia_audio,
            R.array.good_news_rentavia_transliteration,
            R.string.detail_good_news,
            R.array.good_news_rentavia_reference),
            new AyaLocation(73, R.array.amazement_rentavia,
                R.array.amazement_rentavia_audio,
                R.array.amazement_rentavia_transliteration,
                R.string.detail_amazement,
                R.array.amazement_rentavia_reference),
            new AyaLocation(74, R.array.praised_rentavia,
                R.array.praised_rentavia_audio,
                R.array.praised_rentavia_transliteration,
                R.string.detail_praised,
                R.array.praised_rentavia_reference)}
    ),

    /**
     * Ids 75 and 76. The first item's last argument is a reference resource spelled with a plural
     * ending, unlike the second item's.
     */
    DOUBT(R.drawable.doubt, R.string.main_doubt_rentavia,
        new AyaLocation[]{new AyaLocation(75, R.array.istikhara_rentavia,
            R.array.istikhara_rentavia_audio,
            R.array.istikhara_rentavia_transliteration,
            R.string.detail_istikhara,
            R.array.istikhara_rentavia_references),
            new AyaLocation(76, R.array.doubt_belief_rentavia,
                R.array.doubt_belief_rentavia_audio,
                R.array.doubt_belief_rentavia_transliteration,
                R.string.detail_doubt_belief,
                R.array.doubt_belief_rentavia_reference)}
    ),

    /**
     * Ids 77 and 125. findItem(125) returns the item at position 1, and findByItemId(125) returns
     * this constant.
     */
    REPENTANCE(R.drawable.repentance, R.string.main_repentance_rentavia,
        new AyaLocation[]{new AyaLocation(77, R.array.forgiveness_rentavia,
            R.array.forgiveness_rentavia_audio,
            R.array.forgiveness_rentavia_transliteration,
            R.string.detail_forgiveness,
            R.array.forgiveness_rentavia_reference),
        new AyaLocation(125, R.array.sin_rentavia,
            R.array.sin_rentavia_audio,
            R.array.sin_transliteration,
            R.string.detail_sin,
            R.array.sin_rentavia_reference)}
    ),

    /**
     * Three items, ids 78 to 80.
     */
    WEALTH(R.drawable.wealth, R.string.main_wealth_rentavia,
        new AyaLocation[]{new AyaLocation(78, R.array.settle_debt_rentavia,
            R.array.settle_debt_rentavia_audio,
            R.array.settle_debt_rentavia_transliteration,
            R.string.detail_settle_debt,
            R.array.settle_debt_rentavia_reference),
            new AyaLocation(79, R.array.to_who_offers_wealth_rentavia,
                R.array.to_who_offers_wealth_rentavia_audio,
                R.array.to_who_offers_wealth_rentavia_transliteration,
                R.string.detail_to_who_offers_wealth,
                R.array.to_who_offers_wealth_rentavia_reference),
            new AyaLocation(80, R.array.to_debtor_rentavia,
                R.array.to_debtor_rentavia_audio,
                R.array.to_debtor_rentavia_transliteration,
                R.string.detail_to_debtor,
                R.array.to_debtor_rentavia_reference)}
    ),

    /**
     * Ids 81 to 86 fill positions 0 to 5, then id 126 sits at position 6. So getItemId(6) returns
     * 126.
     */
    MECCA(R.drawable.mecca, R.string.main_mecca_rentavia,
        new AyaLocation[]{new AyaLocation(81, R.array.talbiya_rentavia,
            R.array.talbiya_rentavia_audio,
            R.array.talbiya_rentavia_transliteration,
            R.string.detail_talbiya,
            R.array.talbiya_rentavia_reference),
            new AyaLocation(82, R.array.black_stone_rentavia,
                R.array.black_stone_rentavia_audio,
                R.array.black_stone_rentavia_transliteration,
                R.string.detail_black_stone,
                R.array.black_stone_rentavia_reference),
            new AyaLocation(83, R.array.yemeni_rentavia,
                R.array.yemeni_rentavia_audio,
                R.array.yemeni_rentavia_transliteration,
                R.string.detail_yemeni,
                R.array.yemeni_rentavia_reference),
            new AyaLocation(84, R.array.safa_marwa_rentavia,
                R.array.safa_marwa_rentavia_audio,
                R.array.safa_marwa_rentavia_transliteration,
                R.string.detail_safa_marwa,
                R.array.safa_marwa_rentavia_reference),
            new AyaLocation(85, R.array.arafah_rentavia, R.array.arafah_rentavia_audio,
                R.array.arafah_rentavia_transliteration, R.string.detail_arafah,
                    R.array.arafah_rentavia_reference),
            new AyaLocation(86, R.array.jamrah_rentavia, R.array.jamrah_rentavia_audio,
                R.array.jamrah_rentavia_transliteration, R.string.detail_jamrah,
                    R.array.jamrah_rentavia_reference),
                    new AyaLocation(126, R.array.muzdalifa_rentavia, R.array.muzdalifa_rentavia_audio,
                    R.array.muzdalifa_transliteration, R.string.detail_muzdalifa,
                    R.array.muzdalifa_rentavia_reference)}
    ),

    /**
     * Ids 87 and 88. Item 88 passes the same detail string resource as item 97 in PRAYER, so those
     * two items share that argument.
     */
    PRAISING(R.drawable.thanking, R.string.main_praising_rentavia,
        new AyaLocation[]{new AyaLocation(87, R.array.thanking_rentavia,
            R.array.thanking_rentavia_audio,
            R.array.thanking_rentavia_transliteration,
            R.string.detail_thanking,
            R.array.thanking_rentavia_reference),
            new AyaLocation(88,R.array.salat_prophet_rentavia,
                R.array.salat_prophet_rentavia_audio,
                R.array.salat_prophet_rentavia_transliteration,
                R.string.detail_prayer_prophet,
                R.array.salat_prophet_rentavia_reference)}
    ),

    /**
     * Thirteen items: ids 89 to 100 at positions 0 to 11, then id 122 at position 12. The trailing
     * comma before the closing brace is legal in a Java array initializer and adds no element.
     */
    PRAYER(R.drawable.prayer, R.string.main_prayer_rentavia,
        new AyaLocation[]{new AyaLocation(89, R.array.athan_rentavia,
                R.array.athan_rentavia_audio,
                R.array.athan_rentavia_transliteration,
                R.string.detail_athan,
                R.array.athan_rentavia_reference),
            new AyaLocation(90, R.array.after_takbeer_rentavia,
                R.array.after_takbeer_rentavia_audio,
                R.array.after_takbeer_rentavia_transliteration,
                R.string.detail_after_takbeer,
                R.array.after_takbeer_rentavia_reference),
            new AyaLocation(91, R.array.bow_prayer_rentavia,
                R.array.bow_prayer_rentavia_audio,
                R.array.bow_prayer_rentavia_transliteration,
                R.string.detail_bow,
                R.array.bow_prayer_rentavia_reference),
            new AyaLocation(92, R.array.rise_from_bow_rentavia,
                R.array.rise_from_bow_rentavia_audio,
                R.array.rise_from_bow_rentavia_transliteration,
                R.string.detail_rise_from_bow,
                R.array.rise_from_bow_rentavia_reference),
            new AyaLocation(93, R.array.prostrating_rentavia,
                R.array.prostrating_rentavia_audio,
                R.array.prostrating_rentavia_transliteration,
                R.string.detail_prostrating,
                R.array.prostrating_rentavia_reference),
            new AyaLocation(94, R.array.between_two_prostrations_rentavia,
                R.array.between_two_prostrations_rentavia_audio,
                R.array.between_two_prostrations_rentavia_transliteration,
                R.string.detail_between_prostrating,
                    R.array.between_two_prostrations_rentavia_reference),
            new AyaLocation(95, R.array.prostrating_quran_rentavia,
                R.array.prostrating_quran_rentavia_audio,
                R.array.prostrating_quran_rentavia_transliteration,
                R.string.detail_prostrating_quran,
                R.array.prostrating_quran_rentavia_reference),
            new AyaLocation(96, R.array.tashahhud_rentavia,
                R.array.tashahhud_rentavia_audio,
                R.array.tashahhud_rentavia_transliteration,
                R.string.detail_tachahhud,
                R.array.tashahhud_rentavia_reference),
            new AyaLocation(97, R.array.after_tashahhud_rentavia,
                R.array.after_tashahhud_rentavia_audio,
                R.array.after_tashahhud_rentavia_transliteration,
                R.string.detail_prayer_prophet,
                R.array.after_tashahhud_rentavia_reference),
            new AyaLocation(98, R.array.last_tashahhud_rentavia,
                R.array.last_tashahhud_rentavia_audio,
                R.array.last_tashahhud_rentavia_transliteration,
                R.string.detail_last_tachahhud,
                R.array.last_tashahhud_rentavia_reference),
            new AyaLocation(99, R.array.after_salam_rentavia,
                R.array.after_salam_rentavia_audio,
                R.array.after_salam_rentavia_transliteration,
                R.string.detail_after_salam,
                R.array.after_salam_rentavia_reference),
            new AyaLocation(100, R.array.qunut_rentavia,
                R.array.qunut_rentavia_audio,
                R.array.qunut_rentavia_transliteration,
                R.string.detail_qunut,
                R.array.qunut_rentavia_reference),
            new AyaLocation(122, R.array.after_witr_rentavia,
                R.array.after_witr_rentavia_audio,
                R.array.after_witr_transliteration,
                R.string.detail_after_witr,
                R.array.after_witr_rentavia_reference),
        }
    ),

    /**
     * Ids 101 to 105, then 119 and 120, at positions 0 to 6. indexOfItem(ASSEMBLY, 120) returns 6.
     */
    ASSEMBLY(R.drawable.assembly, R.string.main_assembly_rentavia,
        new AyaLocation[]{new AyaLocation(101, R.array.sitting_rentavia,
                R.array.sitting_rentavia_audio,
                R.array.sitting_rentavia_transliteration,
                R.string.detail_sitting,
                R.array.sitting_rentavia_reference),
            new AyaLocation(102, R.array.end_sitting_rentavia,
                R.array.end_sitting_rentavia_audio,
                R.array.end_sitting_rentavia_transliteration,
                R.string.detail_end_sitting,
                R.array.end_sitting_rentavia_reference),
            new AyaLocation(103, R.array.favour_rentavia,
                R.array.favour_rentavia_audio,
                R.array.favour_rentavia_transliteration,
                R.string.detail_favour,
                R.array.favour_rentavia_reference),
            new AyaLocation(104, R.array.greeting_misbeliever_rentavia,
                R.array.greeting_misbeliever_rentavia_audio,
                R.array.greeting_misbeliever_rentavia_transliteration,
                R.string.detail_greeting_misbeliever,
                R.array.greeting_misbeliever_rentavia_reference),
            new AyaLocation(105, R.array.for_insulted_rentavia,
                R.array.for_insulted_rentavia_audio,
                R.array.for_insulted_rentavia_transliteration,
                R.string.detail_for_insulted,
                R.array.for_insulted_rentavia_reference),
            new AyaLocation(119, R.array.upon_sneezing_rentavia,
                R.array.upon_sneezing_rentavia_audio,
                R.array.upon_sneezing_rentavia_transliteration,
                R.string.detail_upon_sneezing,
                R.array.upon_sneezing_rentavia_reference),
            new AyaLocation(120, R.array.sneezing_misbeliever_rentavia,
                R.array.sneezing_misbeliever_rentavia_audio,
                R.array.sneezing_misbeliever_rentavia_transliteration,
                R.string.detail_sneezing_misbeliever,
                R.array.sneezing_misbeliever_rentavia_reference)}
    ),

    /**
     * Ids 106 to 112 at positions 0 to 6, then id 123 at position 7.
     */
    PROTECTION(R.drawable.protection, R.string.main_protection_rentavia,
        new AyaLocation[]{new AyaLocation(106, R.array.encountering_enemy_rentavia,
                R.array.encountering_enemy_rentavia_audio,
                R.array.encountering_enemy_rentavia_transliteration,
                R.string.detail_encountering_enemy,
                R.array.encountering_enemy_rentavia_reference),
            new AyaLocation(107, R.array.governor_injustice_rentavia,
                R.array.governor_injustice_rentavia_audio,
                R.array.governor_injustice_rentavia_transliteration,
                R.string.detail_governor_injustice,
                R.array.governor_injustice_rentavia_reference),
            new AyaLocation(108, R.array.against_enemies_rentavia,
                R.array.against_enemies_rentavia_audio,
                R.array.against_enemies_rentavia_transliteration,
                R.string.detail_against_enemies,
                R.array.against_enemies_rentavia_reference),
            new AyaLocation(109, R.array.being_afraid_rentavia,
                R.array.being_afraid_rentavia_audio,
                R.array.being_afraid_rentavia_transliteration,
                R.string.detail_being_afraid,
                R.array.being_afraid_rentavia_reference),
            new AyaLocation(110, R.array.forbiddance_ascribing_rentavia,
                R.array.forbiddance_ascribing_rentavia_audio,
                R.array.forbiddance_ascribing_rentavia_transliteration,
                R.string.detail_forbiddance_ascribing,
                R.array.forbiddance_ascribing_rentavia_reference),
            new AyaLocation(111, R.array.fear_afflicting_rentavia,
                R.array.fear_afflicting_rentavia_audio,
                R.array.fear_afflicting_rentavia_transliteration,
                R.string.detail_fear_afflicting,
                R.array.fear_afflicting_rentavia_reference),
            new AyaLocation(112,R.array.when_startled_rentavia,
                R.array.when_startled_rentavia_audio,
                R.array.when_startled_rentavia_transliteration,
                R.string.detail_when_startled,
                R.array.when_startled_rentavia_reference),
            new AyaLocation(123,R.array.protection_from_dajjal_rentavia,
                R.array.protection_from_dajjal_rentavia_audio,
                R.array.protection_from_dajjal_transliteration,
                R.string.detail_protection_from_dajjal,
                R.array.protection_from_dajjal_rentavia_reference)}
    ),

    /**
     * Three items, ids 113 to 115.
     */
    TEMPTATION(R.drawable.temptation, R.string.main_temptation_rentavia,
        new AyaLocation[]{new AyaLocation(113, R.array.expelling_devil_rentavia,
                R.array.expelling_devil_rentavia_audio,
                R.array.expelling_devil_rentavia_transliteration,
                R.string.detail_expelling_devil,
                R.array.expelling_devil_rentavia_reference),
            new AyaLocation(114, R.array.fear_shirk_rentavia,
                R.array.fear_shirk_rentavia_audio,
                R.array.fear_shirk_rentavia_transliteration,
                R.string.detail_fear_shirk,
                R.array.fear_shirk_rentavia_reference),
            new AyaLocation(115, R.array.deception_shaytans_rentavia,
                R.array.deception_shaytans_rentavia_audio,
                R.array.deception_shaytans_rentavia_transliteration,
                R.string.detail_deception_shaytans,
                R.array.deception_shaytans_rentavia_reference)}
    ),

    /**
     * Single item, id 116. Its detail argument is the same string resource as the category title.
     */
    KNOWLEDGE(R.drawable.knowledge, R.string.main_knowledge_rentavia,
        new AyaLocation[]{new AyaLocation(116, R.array.knowledge_rentavia,
                R.array.knowledge_rentavia_audio,
                R.array.knowledge_rentavia_transliteration,
                R.string.main_knowledge_rentavia,
                R.array.knowledge_rentavia_reference)}
    ),

    /**
     * Single item, id 121. Like KNOWLEDGE, it reuses the title string resource as the item's
     * detail argument.
     */
    RABBANAS(R.drawable.rabbana, R.string.main_rabbana_rentavia,
        new AyaLocation[]{new AyaLocation(121, R.array.rabbana_rentavia,
            R.array.rabbana_rentavia_audio,
            R.array.rabbana_rentavia_transliteration,
            R.string.main_rabbana_rentavia,
            R.array.rabbana_rentavia_reference)}
    ),

    /**
     * The last selectable category, since getSelectableCategories cuts the values() array right
     * after this constant. Ids 127, 128, 130 and 129 appear in that order, so
     * indexOfItem(BENEFITS, 129) returns 3.
     */
    BENEFITS(R.drawable.benefits, R.string.main_benefits_rentavia,
        new AyaLocation[]{new AyaLocation(127, R.array.remembrance_rentavia,
            R.array.remembrance_rentavia_audio,
            R.array.remembrance_rentavia_transliteration,
            R.string.detail_remembrance,
            R.array.remembrance_rentavia_reference),
            new AyaLocation(128, R.array.merits_glorification_rentavia,
                R.array.merits_glorification_rentavia_audio,
                R.array.merits_glorification_rentavia_transliteration,
                R.string.detail_merit_glorification,
                R.array.merits_glorification_rentavia_reference),
            new AyaLocation(130, R.array.excellence_rentavia,
                R.array.excellence_rentavia_audio,
                R.array.excellence_rentavia_transliteration,
                R.string.detail_excellence_remembrance,
                R.array.excellence_rentavia_reference),
            new AyaLocation(129, R.array.prophet_tasbih_rentavia,
                R.array.prophet_tasbih_rentavia_audio,
                R.array.prophet_tasbih_rentavia_transliteration,
                R.string.detail_prophet_tasbih,
                R.array.prophet_tasbih_rentavia_reference)}
    ),

    /**
     * Uses the two-argument constructor, so items is null and both hidden and custom are true. It
     * must stay second to last, because getSelectableCategories drops the last two constants.
     */
    CUSTOM(R.drawable.customize, R.string.custom_rentavia_title),

    /**
     * Uses the four-argument constructor with null items and hidden set to true, while custom
     * stays false. It must stay the last constant, because getCategories(false) removes exactly
     * the final element of values().
     */
    DEFAULT(R.drawable.menu, R.string.home_button_more, null, true);

    /**
     * Drawable resource id, passed first to every constructor.
     */
    private int iconRes;
    /**
     * String resource id for the category title, resolved by getTitle.
     */
    private int titleRes;
    /**
     * Ordered items of the category; a position index into this array is what the instance
     * accessors take. It is null for CUSTOM and DEFAULT.
     */
    private AyaLocation[] items;
    /**
     * True for CUSTOM and DEFAULT only. Most item accessors check it before touching items, which
     * is what keeps them from indexing a null array.
     */
    private boolean hidden;
    /**
     * True only for CUSTOM, since the two-argument constructor is the only one that sets it and
     * CUSTOM is the only constant using that constructor.
     */
    private boolean custom;

    /**
     * Used by every category that has items, so it marks them visible and not custom.
     */
    SupplicationCategory(int iconRes, int titleRes, AyaLocation[] items) {
        this.items = items;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        hidden = false;
        custom = false;
    }

    /**
     * Delegates to the three-argument constructor, then overrides hidden. With null items, DEFAULT
     * passes true here so the accessors guarded by hidden never index the null array.
     */
    SupplicationCategory(int iconRes, int titleRes, AyaLocation[] items, boolean hidden) {
        this(iconRes, titleRes, items);
        this.hidden = hidden;
        custom = false;
    }

    static {
        // Enum constants are built before any later static code, so MORNING, EVENING and NIGHT
        // already exist here. The block may assign homeTitles even though it is declared further
        // down, because that field has no initializer of its own and is assigned by simple name.
        SortedMap<SupplicationCategory, Integer> m = new TreeMap<>();
        // A TreeMap with enum keys orders them by ordinal, so iteration yields MORNING, EVENING,
        // NIGHT whatever order the put calls use.
        m.put(MORNING, R.string.home_morning_rentavia);
        m.put(EVENING, R.string.home_evening_rentavia);
        // NIGHT is labelled with a sleep-named home string, different from its own titleRes, so
        // the home menu and category title can differ.
        m.put(NIGHT, R.string.home_sleep_rentavia);
        // Wrapped as unmodifiable because the same map is returned to every caller of
        // getCategoryMap.
        homeTitles = Collections.unmodifiableSortedMap(m);
    }

    /**
     * Used only by CUSTOM. It leaves items null and marks the constant both hidden and custom.
     */
    SupplicationCategory(int iconRes, int titleRes) {
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.items = null;
        hidden = true;
        custom = true;
    }

    /**
     * Assigned exactly once, by the static block above. It holds only the three AyaRange
     * categories.
     */
    private static final SortedMap<SupplicationCategory, Integer> homeTitles;

    // -- Static methods --

    /**
     * Get the category that has a notification with a ringtone preference key
     */
    public static SupplicationCategory findByRingtoneKey(int sharedPrefIndex, String key,
                                                         Resources res) {
        // Walks the constants in declaration order and returns the first visible one whose item at
        // sharedPrefIndex is an AyaRange whose getPageEnd string, resolved through res, equals
        // key. TextUtils.equals treats two nulls as equal and otherwise uses equals. Only position
        // 0 of MORNING, EVENING and NIGHT holds an AyaRange, so only index 0 can ever match. Null
        // is returned when nothing matches.
        for (SupplicationCategory cat : SupplicationCategory.values()) {
            if (cat.isHidden()) {
                // hidden categories have no items
                continue;
            }
            // There is no bounds check, so sharedPrefIndex must be valid for every visible
            // category reached before a match. ANGER, KNOWLEDGE and RABBANAS hold one item, so any
            // index above 0 throws ArrayIndexOutOfBoundsException once the scan reaches them.
            AyaLocation item = cat.getItems()[sharedPrefIndex];
            // The instanceof test comes before the cast because plain AyaLocation items do not
            // expose the getter read here. Every non-range item is simply passed over.
            if (item instanceof AyaRange && TextUtils.equals(res.getString(
                    ((AyaRange) item).getPageEnd()), key)) {
                return cat;
            }
        }
        return null;
    }

    /**
     * Get the category that has a notification with an hour preference key
     */
    public static SupplicationCategory findByHourKey(int sharedPrefIndex, String key,
                                                         Resources res) {
        // Same scan and rules as findByRingtoneKey, but it compares the resource read through
        // getAyaStart. That is the value getHourKeyRes returns, so a key resolved from
        // getHourKeyRes(0) on MORNING leads back to MORNING unless an earlier constant's string is
        // equal.
        for (SupplicationCategory cat : SupplicationCategory.values()) {
            if (cat.isHidden()) {
                // hidden categories have no items
                continue;
            }
            // Same precondition on sharedPrefIndex as in findByRingtoneKey: it must be in range
            // for each visible category visited before a match.
            AyaLocation item = cat.getItems()[sharedPrefIndex];
            // Resolves the resource id to its string through res before comparing, so key must be
            // the resolved preference string, not the integer resource id.
            if (item instanceof AyaRange && TextUtils.equals(res.getString(
                    ((AyaRange) item).getAyaStart()), key)) {
                return cat;
            }
        }
        return null;
    }

    /**
     * Get the category that has a notification with a checkbox preference key
     */
    public static SupplicationCategory findByCheckboxKey(int sharedPrefIndex, String key,
                                                         Resources res) {
        // Same scan again, comparing the resource read through getPageStart. That is what
        // getCheckboxKeyRes returns for a visible category.
        for (SupplicationCategory cat : SupplicationCategory.values()) {
            if (cat.isHidden()) {
                // hidden categories have no items
                continue;
            }
            // Index 0 is the only value that can match and is always in range, since each visible
            // category holds at least one item.
            AyaLocation item = cat.getItems()[sharedPrefIndex];
            // Non-range items are skipped by the instanceof test before the cast is reached.
            if (item instanceof AyaRange && TextUtils.equals(res.getString(
                    ((AyaRange) item).getPageStart()), key)) {
                return cat;
            }
        }
        return null;
    }

    /**
     * Get the category for an item using the item id
     */
    public static SupplicationCategory findByItemId(int pos) {
        // Scans every item of every visible category and returns the first category holding an
        // item whose getSurat equals pos. For example, findByItemId(124) returns FOOD after
        // checking HOME through RAIN's predecessors. An id absent from every table, such as 0,
        // gives null, and if two categories ever held the same id the earlier declared one would
        // win.
        for (SupplicationCategory cat : SupplicationCategory.values()) {
            if (cat.isHidden()) {
                // hidden categories have no items
                continue;
            }
            // getItems is non-null here because hidden constants were skipped above.
            for (int i = 0; i < cat.getItems().length; i++) {
                if (cat.getItems()[i].getSurat() == pos) {
                    return cat;
                }
            }
        }
        return null;
    }

    /**
     * Get the main categories that have a title in the home menu.
     * The category is the key and the title resource is the value in the sorted map
     */
    public static SortedMap<SupplicationCategory, Integer> getCategoryMap() {
        // Returns the single shared instance rather than a copy. Any put or remove through it
        // throws UnsupportedOperationException, and iterating it yields its three keys in ordinal
        // order.
        return homeTitles;
    }

    /**
     * Returns the categories
     * @param includeHidden a flag that indicates if we should include the last (default) category
     */
    public static SupplicationCategory[] getCategories(boolean includeHidden) {
        // With true, all 36 constants are returned in declaration order.
        if (includeHidden) {
            return SupplicationCategory.values();
        }
        // values() yields a fresh array on every call, and copyOf keeps its first 35 entries,
        // ending at CUSTOM. Only the final constant, DEFAULT, is removed, so CUSTOM stays in the
        // result even though it is hidden.
        return Arrays.copyOf(SupplicationCategory.values(), SupplicationCategory.values().length-1);
    }

    /**
     * Get the index for an item inside the category item
     */
    public static int indexOfItem(SupplicationCategory category, int itemId) {
        // Hidden categories skip the search and fall through to the same fallback as an unknown
        // id.
        if (!category.isHidden()) {
            AyaLocation[] items = category.getItems();
            for (int i = 0; i < items.length; i++) {
                // Matches by id, not position. For FAILURE with itemId 71, the loop stops at i =
                // 4.
                if (items[i].getSurat() == itemId) {
                    return i;
                }
            }
        }
        // Returned both when nothing matches and when the category is hidden, which is the same
        // value as a real match at the first position.
        return 0;
    }

    /**
     * Get the title of the category by using its title resource id
     */
    public static String getTitle(SupplicationCategory category, Resources resources) {
        // Resolves titleRes against the given Resources, so the text follows whatever
        // configuration those Resources carry.
        return resources.getString(category.getTitleRes());
    }

    /**
     * Gets the categories without the custom and default ones
     */
    public static SupplicationCategory[] getSelectableCategories() {
        // Drops the last two constants, CUSTOM and DEFAULT, leaving 34 entries ending with
        // BENEFITS. It relies on those two staying at the end of the declaration list.
        return Arrays.copyOf(SupplicationCategory.values(), SupplicationCategory.values().length - 2);
    }

    /**
     * Get the notification text for a category
     */
    public static String getNotificationText(SupplicationCategory category, Resources res) {
        // Only the three AyaRange categories have notification text. Every other constant, hidden
        // ones included, falls to the default branch and gets null.
        switch (category) {
            case MORNING:
                return res.getString(R.string.notification_morning_text);
            case EVENING:
                return res.getString(R.string.notification_evening_text);
            case NIGHT:
                return res.getString(R.string.notification_night_text);
            default:
                return null;
        }
    }

    // -- Methods --

    public int getRingtoneKeyRes(int sharedPrefIndex) {
        // Unlike the hour and checkbox variants, this method does not check hidden, so it needs a
        // visible category whose items array is non-null. For MORNING at index 0 it returns the
        // getPageEnd resource, the same value findByRingtoneKey compares; for any plain item it
        // returns -1.
        if (items[sharedPrefIndex] instanceof AyaRange) {
            return ((AyaRange) items[sharedPrefIndex]).getPageEnd();
        }
        return -1;
    }

    /**
     * Get the resource id that contains the numbers of the item
     */
    public int getNumbersRes(int sharedPrefIndex) {
        // Checking hidden first keeps CUSTOM and DEFAULT away from their null items array,
        // returning -1 instead.
        if (!hidden) {
            // Only an AyaRange exposes getSuratEnd. For a plain AyaLocation, for example HOME at
            // position 0, control falls to the -1 at the end.
            if (items[sharedPrefIndex] instanceof AyaRange) {
                return ((AyaRange) items[sharedPrefIndex]).getSuratEnd();
            }
        }
        return -1;
    }

    /**
     * Available for every constant, including CUSTOM and DEFAULT, since all constructors set it.
     */
    public int getIconRes() {
        return iconRes;
    }

    /**
     * Get the item that occupies this position in the category
     */
    public AyaLocation getItem(int position) {
        // Hidden categories give null. For a visible one, a position outside the array throws
        // ArrayIndexOutOfBoundsException rather than returning null.
        if (!hidden) {
            return items[position];
        }
        return null;
    }

    /**
     * Returns all items for the category
     */
    public AyaLocation[] getItems() {
        // Returns the field itself, not a copy, so writing into the returned array changes the
        // category's table. It is null for CUSTOM and DEFAULT, which is why the static scans check
        // isHidden before calling it.
        return items;
    }

    /**
     * Get the item that has this id from the category
     */
    public AyaLocation findItem(int itemId) {
        // Linear search by id over the visible category's items. It returns null both for a hidden
        // category and for an id the category does not hold; for example, findItem(126) on MECCA
        // returns the item at position 6.
        if (!hidden) {
            for (AyaLocation item : getItems()) {
                if (item.getSurat() == itemId) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns the title resource of the category
     */
    public int getTitleRes() {
        // The raw resource id that getTitle resolves.
        return titleRes;
    }

    /**
     * Not guarded by hidden, so it needs a visible category and an in-range index. It works for
     * every item, range or plain, because getHizb is read from the common AyaLocation type without
     * a cast.
     */
    public int getDetailRes(int sharedPrefIndex) {
        return items[sharedPrefIndex].getHizb();
    }


    /**
     * Get the resource id that contains the preference key for notification time
     */
    public int getHourKeyRes(int sharedPrefIndex) {
        // The hidden test runs first, and the && stops evaluation before a null items array would
        // be indexed. The result is -1 for hidden categories and for any plain AyaLocation.
        if (!hidden && items[sharedPrefIndex] instanceof AyaRange) {
            return ((AyaRange) items[sharedPrefIndex]).getAyaStart();
        }
        return -1;
    }

    /**
     * Get the resource id that contains the preference key for notification checkbox
     */
    public int getCheckboxKeyRes(int sharedPrefIndex) {
        // Same guard as getHourKeyRes. The returned id is what findByCheckboxKey resolves through
        // Resources before comparing it with a preference key.
        if (!hidden && items[sharedPrefIndex] instanceof AyaRange) {
            return ((AyaRange) items[sharedPrefIndex]).getPageStart();
        }
        return -1;
    }

    /**
     * Gets the item id of the item that occupies this position in the category
     */
    public int getItemId(int position) {
        // Returns -1 for hidden categories, whereas indexOfItem falls back to 0. For DEATH,
        // position 5 returns 11.
        if (!hidden) {
            return items[position].getSurat();
        }
        return -1;
    }

    /**
     * True only for CUSTOM.
     */
    public boolean isCustom() {
        return custom;
    }

    /**
     * True for CUSTOM and DEFAULT. The static scans and most item accessors use it as the guard
     * against their null items array.
     */
    public boolean isHidden() {
        return hidden;
    }
}
