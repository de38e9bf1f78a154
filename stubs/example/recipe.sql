-- Example for the stand-in launcher: the database, user and tables of stubs/example/recipe.properties.
CREATE DATABASE IF NOT EXISTS recipes;
CREATE USER IF NOT EXISTS 'recipe'@'%' IDENTIFIED BY 'recipe';
GRANT ALL PRIVILEGES ON recipes.* TO 'recipe'@'%';
USE recipes;

-- read into PLC1 every 2 seconds, the row whose ID is PLC1.RecipeId
DROP TABLE IF EXISTS RECIPE;
CREATE TABLE RECIPE (ID INT PRIMARY KEY, TEMP DOUBLE, SPEED INT);
INSERT INTO RECIPE VALUES (1, 21.5, 120), (2, 35.0, 80), (3, 60.25, 45);

-- written from PLC2 on each rising edge of PLC2.Save, the row whose LINE is PLC2.Line
DROP TABLE IF EXISTS BATCH;
CREATE TABLE BATCH (LINE INT PRIMARY KEY, ACTUAL_TEMP DOUBLE, ACTUAL_SPEED INT);
INSERT INTO BATCH VALUES (1, NULL, NULL), (2, NULL, NULL);
