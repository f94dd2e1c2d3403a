// Stand-in for Minecraft's net.minecraft.world.food.FoodData
package net.minecraft.world.food;

/** A player's hunger: food level 0-20, saturation up to the food level, and exhaustion that wears them down. */
public class FoodData {
    public static final int MAX_FOOD = 20;

    private int foodLevel = MAX_FOOD;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = Math.clamp(foodLevel, 0, MAX_FOOD); }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float saturation) { this.saturationLevel = Math.clamp(saturation, 0.0F, foodLevel); }
    public boolean needsFood() { return foodLevel < MAX_FOOD; }

    /** Adds food and saturation; saturation never exceeds the food level. */
    public void eat(int food, float saturation) {
        foodLevel = Math.clamp(foodLevel + food, 0, MAX_FOOD);
        saturationLevel = Math.clamp(saturationLevel + saturation, 0.0F, foodLevel);
    }

    public void eat(FoodProperties food) {
        eat(food.nutrition(), food.saturation());
    }

    /** Every 4 exhaustion takes one saturation, or one food once saturation is gone. */
    public void addExhaustion(float exhaustion) {
        exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F);
        // Spends the exhaustion at once, one saturation or food point per 4 and with no peaceful
        // check; Minecraft only adds it here and spends one such step per tick.
        while (exhaustionLevel >= 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
    }
}
