console.log("game 1070");
