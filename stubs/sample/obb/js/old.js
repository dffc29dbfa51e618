console.log("old loader");
