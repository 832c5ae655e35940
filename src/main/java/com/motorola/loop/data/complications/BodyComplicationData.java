/*
 * Holds a snapshot of body data of type BODYDATA: steps, distance, calories and healthy minutes,
 * each with a goal, as plain int fields. Only the eight-argument constructor sets them; the
 * no-argument constructor leaves all eight at 0. The fields are not kept in the parent bundle, so
 * writeToParcel writes only the type and status, and CREATOR returns null for this type.
 */
package com.motorola.loop.data.complications;

public class BodyComplicationData extends ComplicationData {
    int mSteps;
    int mDistance;
    int mCalories;
    int mHealthyMinutes;
    int mStepsGoal;
    int mDistanceGoal;
    int mCaloriesGoal;
    int mHealthyMinutesGoal;

    public BodyComplicationData() {
        super(Type.BODYDATA);
    }

    public BodyComplicationData(int steps, int distance, int calories, int healthyMinutes,
            int stepsGoal, int distanceGoal, int caloriesGoal, int healthyMinutesGoal) {
        super(Type.BODYDATA);
        mSteps = steps;
        mDistance = distance;
        mCalories = calories;
        mHealthyMinutes = healthyMinutes;
        mStepsGoal = stepsGoal;
        mDistanceGoal = distanceGoal;
        mCaloriesGoal = caloriesGoal;
        mHealthyMinutesGoal = healthyMinutesGoal;
    }

    public int getSteps() {
        return mSteps;
    }

    public int getDistance() {
        return mDistance;
    }

    public int getCalories() {
        return mCalories;
    }

    public int getHealthyMinutes() {
        return mHealthyMinutes;
    }

    public int getStepsGoal() {
        return mStepsGoal;
    }

    public int getDistanceGoal() {
        return mDistanceGoal;
    }

    public int getCaloriesGoal() {
        return mCaloriesGoal;
    }

    public int getHealthyMinutesGoal() {
        return mHealthyMinutesGoal;
    }

    @Override
    public String toString() {
        // Eight numbers separated by single spaces, values first and then goals, for example "500
        // 400 20 10 1000 800 40 30".
        return mSteps + " " + mDistance + " " + mCalories + " " + mHealthyMinutes + " "
                + mStepsGoal + " " + mDistanceGoal + " " + mCaloriesGoal + " " + mHealthyMinutesGoal;
    }

}
