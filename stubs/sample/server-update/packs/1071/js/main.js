console.log("game 1071");
